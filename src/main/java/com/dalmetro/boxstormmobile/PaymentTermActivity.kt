/*
 * Shows the payment terms handed in through the launching intent as a tappable list, and ends the
 * screen by returning the tapped term to the caller. onCreate reads the extra, then looks up the
 * list view, then builds the adapter, in that order. Each row is a single text label, which update
 * refreshes in place by finding it through its tag.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm

class PaymentTermActivity : AppCompatActivity() {
    private lateinit var paymentTerms : Array<PaymentTerm>
    private lateinit var listView : ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        setTitle("Payment Terms")

        // Only accept the extra when it is an array made up entirely of payment terms
        val extra = intent.getSerializableExtra("PAYMENT_TERM_LIST")
        // A missing extra, or an array with even one element that is not a PaymentTerm, gives null
        // here, so the screen falls back to an empty list instead of failing on the cast.
        val terms = (if (extra is Array<*> && extra.all { it is PaymentTerm }) extra else null) as Array<PaymentTerm>?
        paymentTerms = terms ?: arrayOf()

        // Must run before setupUI, which uses the lateinit listView; reversing the calls would
        // throw on first access.
        bindVariablesToUI()

        setupUI()
    }

    private fun bindVariablesToUI() {
        listView = findViewById(R.id.location_location_list)
    }

    private fun setupUI() {
        // The array is copied into an ArrayList because the adapter is given a list.
        val termsList = ArrayList<PaymentTerm>()
        for(term in paymentTerms) {
            termsList.add(term)
        }

        val newAdapter = SimpleListAdapter(this, termsList, object : UIBinder<PaymentTerm> {
            override fun bind(layout: LinearLayout, obj: PaymentTerm) {
                val t = TextView(this@PaymentTermActivity)
                t.text = obj.displayName
                // getDimension returns pixels, and textSize takes scaled units, so dividing by
                // density turns a 16dp resource (32px at density 2) back into 16.
                t.textSize = (resources.getDimension(R.dimen.txt_lbl) / resources.displayMetrics.density)
                // update finds this label among the row's children by this tag.
                t.tag = "name"
                layout.addView(t)
            }

            // Rewrites only the tagged label's text, leaving the row's views in place.
            override fun update(layout: LinearLayout, obj: PaymentTerm) {
                for(i in 0 until layout.childCount) {
                    if (layout.getChildAt(i).tag == "name") {
                        val t: TextView = layout.getChildAt(i) as TextView
                        t.text = obj.displayName
                    }
                }
            }
        })

        listView.adapter = newAdapter

        listView.setOnItemClickListener { parent, view, position, id ->
            val pt = parent.getItemAtPosition(position) as PaymentTerm
            val resultIntent = Intent()
            // The caller reads the chosen term from its activity result under this key.
            resultIntent.putExtra("PAYMENT_TERM", pt)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
