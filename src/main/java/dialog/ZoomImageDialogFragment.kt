package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.gallery.ImageLoader
import app.gallery.ZoomImagePagerAdapter
import helpers.ImageStorage
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.CircleIndicator
import `in`.pellevia.pellevia_flutter.utils.ExtendedViewPager

/**
 * The zoom dialog over the spread shown: its pages (the names the album viewer stored for it) in a
 * pager of zoomable views with a dot per page, sized by the arguments width and height. The hosting
 * activity gives the pages' bitmaps.
 */
class ZoomImageDialogFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_zoom_image, container, false)
        // An unset or empty name is dropped, so a single page gives one page and one dot.
        val spread = listOf("image_name_first", "image_name_second")
            .mapNotNull { ImageStorage.getString(requireContext(), it, "") }
            .filter { it.isNotEmpty() }
        val pager = view.findViewById<ExtendedViewPager>(R.id.zoom_pager)
        // The hosting activity must implement ImageLoader, else this cast throws.
        pager.adapter = ZoomImagePagerAdapter(requireContext(), ArrayList(spread), requireActivity() as ImageLoader)
        view.findViewById<CircleIndicator>(R.id.zoom_indicator).setViewPager(pager)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog's window exists; a missing width or height argument
        // reads as 0.
        dialog?.window?.setLayout(requireArguments().getInt("width"), requireArguments().getInt("height"))
    }
}
