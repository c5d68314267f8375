package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.ImageLink
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.fragments.ItemEditPagerAdapter
import com.dalmetro.boxstormmobile.ui_components.BxCodeScanner
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.viewmodels.ItemViewModel
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.tabs.TabLayout
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * An activity which is used to edit the information of a DalmeTro Item.
 *
 */
class ItemEditActivity : BxActivity() {

    lateinit var codeScanner: BxCodeScanner
        private set

    //view model which encapsulates the state of the item being edited
    val model by lazy { ViewModelProviders.of(this).get(ItemViewModel::class.java) }

    //reference to the options menu
    private val optionsMenu = SparseArray<MenuItem>()


    //maps each root location to the locations below it
    var locationMap: HashMap<Location, ArrayList<Location>> = hashMapOf()
    lateinit var rootLocations: List<Location>

    //sets up the layout and the action bar
    override fun onCreate(savedInstanceState: Bundle?) {
        // parseIntentExtras must run before initializeUI, which reads the item, isNewItem and
        // itemType it puts into the model.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_edit)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        parseIntentExtras()
        initializeUI()
    }

    //inflates the menu layout (save button)
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Caches the save item so lockUI/unlockUI can reach it. Until the menu is first prepared there
     * is no entry, so those calls do nothing. Each prepare also enables and shows the item again.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            optionsMenu.put(R.id.action_save, it.findItem(R.id.action_save))
            optionsMenu[R.id.action_save].revealMenuItem()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    //event which executes when one of the options menu items is clicked
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                updateItem(model.isNewItem)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(grantResults.isEmpty()) return
        if(grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results return here, before super and before EasyImage sees them.
        if (resultCode != Activity.RESULT_OK) return
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object: DefaultCallback() {
            override fun onImagePicked(imageFile: File, source: EasyImage.ImageSource?, type: Int) {
                // If the image cannot be turned upright, a toast is shown and the picked file is
                // not attached.
                AppUtil.uprightImageInPlace(imageFile).let {
                    if(!it) {
                        ToastUtil.showShort(applicationContext, "No more memory available for images")
                        return
                    }
                    val imageUrl = AppUtil.base64EncodeImageFile(imageFile)
                    val defaultImage = ImageLink().apply {
                        url = imageUrl
                        defaultFlag = true
                    }
                    // Replaces the whole image set, so the new default image becomes the item's
                    // only link.
                    model.item?.imageLinkList = hashSetOf<ImageLink>().apply {
                        add(defaultImage)
                    }
                    val drawable = Drawable.createFromPath(imageFile.absolutePath)
                    findViewById<ImageButton>(R.id.item_edit_image_button).setImageDrawable(drawable)
                }
            }
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e?.printStackTrace()
                ToastUtil.showShort(applicationContext, "The image could not be attached")
            }
        })
    }


    /**
     * Initialize with the passed in intent data.
     */
    private fun parseIntentExtras() {
        intent.extras?.let {
            // With no extras the model keeps its current values. When extras exist, IS_NEW must be
            // present, because the cast to non-null Boolean throws on null.
            model.item = it.getSerializable("ITEM") as Item?
            model.isNewItem = it.getSerializable("IS_NEW") as Boolean
            model.itemType = it.getSerializable("ITEM_TYPE") as ItemType?
        }
    }

    /**
     * Initialize the view pager based on the type of Item that is being edited.
     *
     * @param itemType The type of item being edited.
     */
    private fun initializeViewPager(itemType: ItemType) {
        findViewById<ViewPager>(R.id.item_edit_view_pager).adapter = ItemEditPagerAdapter(supportFragmentManager, itemType)
        findViewById<ViewPager>(R.id.item_edit_view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Hides the keyboard on every scroll state change, so it does not stay open over
            // another tab.
            override fun onPageScrollStateChanged(state: Int) {
                InterfaceUtil.hideKeyboard(this@ItemEditActivity)
            }
        })
        findViewById<TabLayout>(R.id.item_edit_tabs).setupWithViewPager(findViewById(R.id.item_edit_view_pager))
    }

    /**
     * Initialize the data inside the ui to that of the passed in item
     */
    private fun initializeUI() {
        title = model.item?.name
        if(model.isNewItem) {
            model.itemType?.value?.let { title = "New $it Item" }
            model.item?.itemType = model.itemType
        }
        // With no item type, no pager or tabs are created.
        model.item?.itemType?.let { initializeViewPager(it) }
        // Runs asynchronously. Until the response arrives, locationMap is empty and rootLocations
        // is uninitialised, so reading it throws. If the response list is null they are never set.
        fetchLocations {
            rootLocations = it.filter {
                it.isRootLocation
            }
            locationMap = hashMapOf()
            rootLocations.forEach { location ->
                locationMap[location] = arrayListOf()
            }
            // Every location goes into its root's list. A location whose rootParentLocation is not
            // a known root is dropped.
            it.forEach {
                locationMap[it.rootParentLocation]?.add(it)
            }
        }
        codeScanner = BxCodeScanner(applicationContext, findViewById(R.id.item_edit_scanner))
    }

    /**
     * Removes a [KitItem] from the item in the view model at the passed in position.
     *
     * @param position - The position of the item.
     */
    fun removeKitItemAt(position: Int) {
        // Does nothing when the item or list is null. An out-of-range position throws.
        model.item?.kitItemList?.removeAt(position)
    }

    /**
     * Removes an [ItemLocation] from the item in the view model at the passed in position.
     *
     * @param position - The position of the item location you which to remove.
     */
    fun removeDefaultLocationAt(position: Int) {
        // Does nothing when the item or list is null. An out-of-range position throws.
        model.item?.itemLocationList?.removeAt(position)
    }

    val remainingLocations: HashMap<Location, ArrayList<Location>> get() {
        // A shallow copy: removing keys leaves locationMap intact, but the value lists are the
        // same instances.
        val modifiableHash = HashMap(locationMap)
        // Drops each root already used as a parentLocation by the item. A parentLocation that is
        // not a root key removes nothing.
        model.item?.itemLocationList?.forEach { modifiableHash.remove(it.parentLocation) }
        return modifiableHash
    }

    private fun lockUI() {
        optionsMenu[R.id.action_save]?.isEnabled    = false
    }

    private fun unlockUI() {
        optionsMenu[R.id.action_save]?.isEnabled    = true
    }


    private fun MenuItem?.revealMenuItem() {
        this?.isEnabled = true
        this?.isVisible = true
    }

    /**
     * Sends the item to the server, creating it if it is new and updating it otherwise.
     * On success the activity finishes with a result of RESULT_OK.
     */
    private fun updateItem(isNewItem: Boolean) {
        InterfaceUtil.hideKeyboard(this)
        // When model.item is null, nothing is sent.
        model.item?.let {
            if(isNewItem) {
                execute(api.createItem(it), {
                    lockUI()
                }, {
                    unlockUI()
                }, {
                    // The result carries the launching intent unchanged; the edited item is not
                    // added to it.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                })
            } else {
                execute(api.updateItem(it), {
                    lockUI()
                }, {
                    unlockUI()
                }, {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                })
            }

        }
    }

    private fun fetchLocations(callback: (Array<Location>) -> Unit) {
        execute(api.getLocations(), {
            // The callback runs only when the response has a list.
            it.list?.let {
                callback(it)
            }
        })
    }
}
