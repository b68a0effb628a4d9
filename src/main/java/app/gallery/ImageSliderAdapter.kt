/*
 * Shows rows of up to two images each in a RecyclerView. The model maps string keys "1" to "n"
 * onto string lists: indexes 0 and 1 are the image paths for the two slots, and index 2 is passed
 * as the second argument whenever the listener is asked for a bitmap. Both the bitmaps and tap
 * handling come from the ActivityCallback given to setListener. Until it is set, slots bind with
 * no image and taps do nothing.
 */
package app.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.database.DbHelper
import `in`.pellevia.app.focuzzonedigitalmedia.R
import java.util.ArrayList
import java.util.LinkedHashMap
import callbacks.ActivityCallback
import helpers.AppLogger

class ImageSliderAdapter(
    private val context: Context,
    private val imageModel: LinkedHashMap<String, ArrayList<String>>
) : RecyclerView.Adapter<ImageSliderAdapter.ImageViewHolder>() {
    private val configProvider= DbHelper.getOrCreate(context)
    private var selectedPosition : Int? = null
    private var listener: ActivityCallback? = null

    override fun getItemCount(): Int {
        AppLogger.log("imageViewSliderActivityModel",imageModel.size.toString())
        return imageModel.size;
    }


    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Rows in the model are keyed from "1"
        holder.bindImages(imageModel[(position + 1).toString()],position)
    }
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Binds one row by first resetting the spacer and both slots to visible, then loading or
         * hiding each slot by its path. For ["a.jpg", "", "x"], the first slot shows
         * getImageBitmap("a.jpg", "x"), the second slot is hidden and the spacer stays shown.
         */
        fun bindImages(imageList: ArrayList<String>?,position: Int) {
            try{
                // A missing key gives a null list, so this throws and the catch below logs the row
                // instead of binding it. A list with fewer than three entries fails the same way
                // when it is indexed.
                imageList!!
                // A recycled holder may come with a slot or the spacer hidden: each row starts shown.
                for (id in listOf(R.id.spacingView, R.id.layout1, R.id.layout2)) itemView.findViewById<View>(id).visibility = View.VISIBLE
                // Each row holds up to two images; an empty path hides its slot
                if(imageList[0]!=""&&imageList[1]!="") {
                    // The spacer is hidden only when both slots hold an image.
                    itemView.findViewById<View>(R.id.spacingView).visibility = View.GONE
                }
                if(imageList[0]!=""){
                    itemView.findViewById<ImageView>(R.id.res1).setImageBitmap(listener?.getImageBitmap(imageList[0],imageList[2]))
                }
                else{
                    AppLogger.log("ImageViewSliderAdapter1:","bind() inside 1 else")
                    itemView.findViewById<ConstraintLayout>(R.id.layout1).visibility=View.GONE
                }
                if(imageList[1]!="") {
                    itemView.findViewById<ImageView>(R.id.res2).setImageBitmap(listener?.getImageBitmap(imageList[1],imageList[2]))
                }
                else{
                    AppLogger.log("ImageViewSliderAdapter1:","bind() inside 2 else")
                    itemView.findViewById<ConstraintLayout>(R.id.layout2).visibility=View.GONE
                }
                // Both slots report the same row index, taken at bind time, along with the whole
                // list, so the callback learns the row but not which slot was tapped.
                itemView.findViewById<ImageView>(R.id.res1).setOnClickListener{e->
                    selectedPosition=position;
                    listener?.onImageSelected(position, imageList)
                }
                itemView.findViewById<ImageView>(R.id.res2).setOnClickListener{e->
                    selectedPosition=position;
                    listener?.onImageSelected(position,imageList)
                }
            }catch(e: Exception){
                AppLogger.log("ImageViewSliderAdapter1:", "bind() row $position left unbound: $e")
            }


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.imageview_slider_recyclerview_resource, parent,
            false)
        return ImageViewHolder(view)
    }

    fun setListener(listener: ActivityCallback) {
        this.listener = listener
    }
    fun getListener(): ActivityCallback? {
      return this.listener

    }
    fun setSelectedPosition(selectedPosition: Int?){
        this.selectedPosition=selectedPosition
    }


}
