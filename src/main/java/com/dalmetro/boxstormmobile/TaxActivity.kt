/*
 * Screen that lists the taxes passed in the intent, preceded by a "None" entry, and returns the
 * tapped one to the caller. onCreate reads the extra, finds the list view, then builds the adapter
 * and click handler. setupUI relies on both earlier steps having run.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalmetro.boxstormmobile.dalmetro_objects.Tax

class TaxActivity : AppCompatActivity() {

    private lateinit var taxes: Array<Tax>
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location)
        setTitle("Taxes")

        // Accepts the TAX_LIST extra only when every element is a Tax; a missing extra or a mixed
        // array gives an empty array, which leaves just "None" in the list.
        taxes = (intent.getSerializableExtra("TAX_LIST") as? Array<*>)
            ?.takeIf { it.all { x -> x is Tax }  }
            ?.let{@Suppress("UNCHECKED_CAST") it as Array<Tax> }
            ?: arrayOf()

        bindVariablesToUI()
        setupUI()
    }

    private fun bindVariablesToUI() {
        listView = findViewById<ListView>(R.id.location_location_list)
    }

    private fun setupUI() {
        val taxList = ArrayList<Tax>()
        // A blank Tax named "None" at position 0 lets the user choose no tax; it is returned like
        // any other entry.
        val noneTax = Tax()
        noneTax.displayName = "None"
        taxList.add(noneTax)

        for (tax: Tax in taxes) {
            taxList.add(tax)
        }

        val adapter: SimpleListAdapter<Tax> = SimpleListAdapter(this, taxList, object : UIBinder<Tax> {
            override fun update(layout: LinearLayout, obj: Tax) {
                // Refreshes only the child tagged "name" that bind created, so a recycled row
                // shows the new tax's name.
                val layoutCount = layout.childCount

                if (layoutCount > 0) {
                    for (i: Int in 0 until layoutCount) {
                        if (layout.getChildAt(i).tag == "name") {
                            val tv = layout.getChildAt(i) as TextView
                            tv.text = obj.displayName
                        }
                    }
                }
            }

            override fun bind(layout: LinearLayout, obj: Tax) {
                val txtName = TextView(this@TaxActivity)
                txtName.text = obj.displayName
                // getDimension returns pixels and setTextSize takes sp, so dividing by density
                // converts back: for example, 24 px at density 2.0 becomes 12.
                txtName.setTextSize(this@TaxActivity.resources.getDimension(R.dimen.txt_lbl) / this@TaxActivity.resources.displayMetrics.density)
                txtName.tag = "name"

                layout.addView(txtName)
            }
        })

        listView.adapter = adapter

        // The tapped Tax goes back under the "TAX" key with RESULT_OK, and the screen closes.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, _: View?, position: Int, _: Long ->
            val selectedTax = parent?.getItemAtPosition(position) as Tax
            val data = Intent().putExtra("TAX", selectedTax)
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
