/*
 * Shows one item's picture in a zoomable PhotoView, with the item name as the screen title. Both
 * values come from intent extras under the companion keys. A blank URL shows the placeholder
 * drawable instead of starting a load.
 */
package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.dalmetro.boxstormmobile.api.BxActivity
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso

class ImageActivity : BxActivity() {
    private lateinit var imageURL: String
    private lateinit var itemName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        parseIntentExtras()
        initializeUI()
    }

    private fun parseIntentExtras() {
        // The lateinit fields are only set when the intent carries extras, and initializeUI reads
        // them right afterwards. A missing or non-String extra becomes an empty string.
        intent.extras?.let { extras ->
            imageURL = extras.getSerializable(EXTRA_IMAGE_URL) as? String ?: ""
            itemName = extras.getSerializable(EXTRA_ITEM_NAME) as? String ?: ""
        }
    }

    private fun initializeUI() {
        title = itemName
        if (imageURL.isNotBlank()) {
            // Picasso loads asynchronously and shows the placeholder until then. fit with
            // centerInside scales the image to the view bounds without cropping.
            Picasso.get().load(imageURL).placeholder(R.drawable.ic_baseline_image_24px).fit().centerInside().into(findViewById<PhotoView>(R.id.image_photo))
        } else {
            findViewById<PhotoView>(R.id.image_photo).setImageResource(R.drawable.ic_baseline_image_24px)
        }
    }

    companion object {
        /**
         * Keys under which callers put the URL and the item name as Serializable Strings.
         */
        const val EXTRA_IMAGE_URL = "extraImageURL"
        const val EXTRA_ITEM_NAME = "extraItemName"
    }

}
