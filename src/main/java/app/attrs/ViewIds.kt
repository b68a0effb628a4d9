package app.attrs

import `in`.pellevia.app.focuzzonedigitalmedia.R

/**
 * The ids of the views that the code names by their role; each is the R.id of the view it denotes
 * in the curl layouts (activity_curl_landscape, _portrait, _square) or in activity_sample.
 */
object ViewIds {
    // The page-curl view
    val curlView = R.id.curl_view
    val sampleCurlView = R.id.sample_curl_view

    // The menu button and the buttons of the menu
    val fab = R.id.fab
    /**
     * Holds the same id as fab, so both names denote one view.
     */
    val fab_menu_anchor = R.id.fab
    val fab1 = R.id.fab1
    /**
     * fab2 to fab6 hold ids of curl views, not ids named fab2 to fab6.
     */
    val fab2 = R.id.curl_imageView_slider_target
    val fab3 = R.id.curl_imageView_slider_next
    val fab4 = R.id.curl_imageView_slider_previous
    val fab5 = R.id.curl_imageView_music
    val fab6 = R.id.curl_view_info
    val fab7 = R.id.fab7
    val back_arrow_fab = R.id.curl_imageView_close
    // Named by the drag each button makes: the next-page button swipes left, the other right.
    val swipeLeftButton = R.id.curl_imageView_slider_next
    /**
     * The same view as fab4; swipeLeftButton is the same view as fab3.
     */
    val swipeRightButton = R.id.curl_imageView_slider_previous

    // The layouts of the menu items, which the menu animates in and out
    val fab_layoutShare1 = R.id.slider_button_layout
    /**
     * Several of these names differ from the ids they hold; the id decides which view is meant.
     */
    val fab_layout_help = R.id.zoom_in_button_layout
    val download_all_recording_fab = R.id.right_button_layout
    val fab_layoutZoom1 = R.id.left_button_layout
    val fab_layoutSound1 = R.id.play_music_button_layout
    val fab_layoutShare = R.id.share_button_layout
    val fab_layoutShow = R.id.info_button_layout
    val closeview = R.id.back_button_layout

    // The thumbnail slider
    val imageview_slider_recyclerView = R.id.recycler_view_image

    // Loading and download progress
    val progress_layout = R.id.progress_layout
    val progress_bar = R.id.progress_bar
    val progress_text = R.id.progress_text
    val loading_text = R.id.progress_label
    val loading_horizontal = R.id.loading_horizontal
    val guide_handler = R.id.guide_handler

    // The studio logo
    val logoImage = R.id.thumb_view_bitmap

    // The controls shown once the album is loaded
    val controls_layout = R.id.controls_layout
    val landscape_layout_1 = R.id.landscape_layout_1
    val landscape_layout_2 = R.id.landscape_layout_2
    val landscape_layout_3 = R.id.landscape_layout_3
    val landscape_layout_4 = R.id.landscape_layout_4
    val landscape_layout_5 = R.id.landscape_layout_5
}
