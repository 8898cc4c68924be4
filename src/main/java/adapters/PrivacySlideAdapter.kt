/*
 * Supplies a RecyclerView with a fixed set of privacy slides built once in the constructor, each
 * showing an image, a note and, when the slide carries a URL, an underlined link to read the full
 * policy. The init block loads up to five drawables and strings from resources into the slides
 * list. onCreateViewHolder inflates the row layout, and onBindViewHolder fills it from the slide
 * at that position. Tapping the link hands that slide's URL to AppUtils.openUrl with the adapter's
 * context.
 */
package adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.AppUtils
import app.privacy.PrivacySlide
import io.id123.responderid.R

class PrivacySlideAdapter(context: Context) : RecyclerView.Adapter<PrivacySlideAdapter.SlideViewHolder>() {
    private var context: Context
    private var inflater: LayoutInflater
    /**
     * Filled only in init and kept in insertion order, so a slide whose drawable fails to load is
     * skipped and every later slide moves up one position.
     */
    private var slides: ArrayList<PrivacySlide>

    class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView? = view.findViewById(R.id.image_view)
        var noteView: TextView = view.findViewById(R.id.tv_privacy_note)
        var readPolicyLayout: LinearLayout = view.findViewById(R.id.layout_read_full_policy)
        var readPolicyView: TextView =  view.findViewById(R.id.tv_read_full_policy)
    }

    override fun getItemCount(): Int {
        return slides.size
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        // Underline text
        holder.readPolicyView.paintFlags = holder.readPolicyView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Init gives a URL only to the fifth slide, so only that row shows the link layout; the
        // else branch hides the link again on holders recycled from that row.
        if (slides[position].url != null) {
            // Show read full policy
            holder.readPolicyLayout.visibility = View.VISIBLE
        } else {
            holder.readPolicyLayout.visibility = View.GONE
        }
        holder.imageView!!.setImageDrawable(slides[position].image)
        holder.noteView.text = slides[position].text

        // The listener is replaced on every bind, so a recycled holder opens the URL for the
        // position it was most recently bound to.
        holder.readPolicyLayout.setOnClickListener { onReadPolicyClick(this, position, it) }
    }

    /**
     * Handle click to read full policy
     */
    private fun onReadPolicyClick(adapter: PrivacySlideAdapter, position: Int, view: View) {
        AppUtils.openUrl(adapter.context, adapter.slides[position].url)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        val view: View = inflater.inflate(R.layout.list_item_privacy, parent, false)
        return SlideViewHolder(view)
    }

    init {
        this.context = context
        this.slides = arrayListOf()
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Each slide is added only when its drawable resolves to non-null, so the item count
        // ranges from zero to five.
        var drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.privacy_slide_one_img, null)
        if (drawable != null) {
            slides.add(PrivacySlide(drawable, context.resources.getString(R.string.privacy_slide1_text), null))
        }
        drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.privacy_slide_two_img, null)
        if (drawable != null) {
            slides.add(PrivacySlide(drawable, context.resources.getString(R.string.privacy_slide2_text), null))
        }
        drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.privacy_slide_third_img, null)
        if (drawable != null) {
            slides.add(PrivacySlide(drawable, context.resources.getString(R.string.privacy_slide3_text), null))
        }
        drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.privacy_slide_fourth_img, null)
        if (drawable != null) {
            slides.add(PrivacySlide(drawable, context.resources.getString(R.string.privacy_slide4_text), null))
        }
        drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.privacy_slide_fifth_img, null)
        if (drawable != null) {
            slides.add(PrivacySlide(drawable, context.resources.getString(R.string.privacy_slide5_text), "https://www.vendor.example/app/privacy-policy/"))
        }
    }
}
