/*
 * Shows a list of CardMedia full screen in a horizontal ViewPager2, starting at a chosen page,
 * with a "current / total" counter and a close label that finishes the activity. onCreate reads
 * the MEDIA_LIST and SELECT_DATA_POSITION extras, binds the views, builds the MediaImageAdapter
 * and only then sets up the pager, which needs both the list and the views.
 */
package com.dorbedex.dorbedex

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import io.id123.responderid.R
import app.common.AppUtils
import model.CardMedia
import adapters.MediaImageAdapter

class MediaScreenActivity : AppCompatActivity() {
    private lateinit var listItemCount: MutableList<CardMedia>
    private lateinit var mediaViewPager: ViewPager2
    private lateinit var imageViewPagerAdapter: MediaImageAdapter
    private lateinit var txtNumbers: TextView
    private lateinit var txtClose: TextView

    private var selectedPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_screen)
        try {
            // The list arrives as a Serializable extra; a failed read is printed and the list is
            // left unassigned.
            listItemCount =
                (intent.getSerializableExtra("MEDIA_LIST") as MutableList<CardMedia>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Defaults to the first page.
        selectedPosition = intent.getIntExtra("SELECT_DATA_POSITION", 0)

        bindViews()

        imageViewPagerAdapter = MediaImageAdapter(this, listItemCount)
        setupViewPager()

        txtClose.setOnClickListener {
            finish()
        }
    }

    private fun bindViews() {
        mediaViewPager = findViewById(R.id.viewPager)
        txtNumbers = findViewById(R.id.imageNumbers)
        txtClose = findViewById(R.id.txtClose)
        AppUtils.setAccessibilityDescription(txtClose, txtClose.text.toString() + getString(R.string.button))
    }

    private fun setupViewPager() {
        mediaViewPager.adapter = imageViewPagerAdapter
        mediaViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        mediaViewPager.currentItem = selectedPosition
        // The counter is 1-based: position 2 in a list of 5 shows "3 / 5". It is set here because
        // registering the callback below does not report the page already shown.
        txtNumbers.text = (selectedPosition + 1).toString() + " / " + listItemCount.size
        AppUtils.setAccessibilityDescription(txtNumbers, getString(R.string.media_position, selectedPosition + 1, listItemCount.size))
        // Keep the "current / total" counter in sync with the visible page
        mediaViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Only the text follows the page; the accessibility description keeps the starting
                // position.
                txtNumbers.text = (position + 1).toString() + " / " + listItemCount.size
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        mediaViewPager.unregisterOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {})
    }
}
