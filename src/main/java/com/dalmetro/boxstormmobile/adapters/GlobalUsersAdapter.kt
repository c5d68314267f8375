/*
 * Lists global users in a RecyclerView and, after a confirmation dialog, asks the API to sign in
 * as the tapped user, handing the response to the callback the owner passes in. Each row keeps its
 * UserGlobal in the row view's tag, which the click handler reads back when tapped. clear and add
 * change the backing list on the calling thread and post the matching change notification to the
 * activity's UI thread. When no activity is given, the list still changes but no notification is
 * sent.
 */
package com.dalmetro.boxstormmobile.adapters

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.DalmetroApplication
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.AuthResponse
import com.dalmetro.boxstormmobile.dalmetro_objects.UserGlobal
import retrofit2.Callback

class GlobalUsersAdapter(private val activity: BxActivity?, private val onClickCallback: Callback<AuthResponse>) : RecyclerView.Adapter<GlobalUsersAdapterViewHolder>(){
    private var isLoading: Boolean = false
    private var users = ArrayList<UserGlobal>()
    fun isLoading(): Boolean { return isLoading }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GlobalUsersAdapterViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.customer_list_item,
                parent, false)
        // The caption is set once per created view, because onBindViewHolder fills the field
        // beside it with the user's company name.
        val companyLabel = view.findViewById<TextView>(R.id.customer_list_item_sales_rep_label)
        companyLabel.text = DalmetroApplication.context?.getString(R.string.executor_company)

        // The listener is attached once per created view, not per bind, so it reads the tag at tap
        // time and follows whichever user the recycled view was last bound to.
        view.setOnClickListener{
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.executor_confirmation)
            builder.setMessage(builder.context.getString(R.string.executor_login_as, (it.tag as UserGlobal).fullName))
            // Only the positive button sends the request. Its body is a single userId entry taken
            // from the row's tag, and the call is skipped when activity or its api is null.
            builder.setPositiveButton(R.string.generic_simple_confirmation) {_,_ ->
                val values = HashMap<String, Int>()
                values["userId"] = (view.tag as UserGlobal).id
                activity?.api?.signInUserGlobal(values)
                        ?.enqueue(onClickCallback)
            }
            // Cancel does nothing beyond the dialog's own dismissal.
            builder.setNegativeButton(R.string.generic_simple_cancel) {_,_ -> }
            val alertBox = builder.create()
            alertBox.show()

        }
        return GlobalUsersAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: GlobalUsersAdapterViewHolder, position: Int) {
        val user = this.users[position]
        holder.setUserName(user.fullName)
        holder.setEmail(user.email)
        holder.setCompanyName(user.companyName())
        // The tag must be set on every bind, since the click listener reads it to pick the user.
        holder.itemView.tag = user
    }

    fun clear(){
        // The list is replaced at once but the full refresh is only posted, so until it runs the
        // adapter already reports a count of zero.
        users = ArrayList()
        if(this.activity != null){
            this.activity.runOnUiThread(Runnable { notifyDataSetChanged() })
        }
    }

    fun add(user: UserGlobal){
        users.add(user)
        // The index is taken now, as later adds may run before the posted notification.
        val insertIndex = users.size - 1
        if(this.activity != null) {
            this.activity.runOnUiThread(Runnable { notifyItemInserted(insertIndex) })
        }
    }

    fun add(users: Array<UserGlobal>?){
        if(users != null){
            // The start index is read before addAll: with 3 users shown and 2 added, the
            // notification is (3, 2), covering positions 3 and 4. A null array changes nothing.
            val insertIndex = this.users.size
            this.users.addAll(users)
            if(this.activity != null) {
                this.activity.runOnUiThread(Runnable { notifyItemRangeInserted(insertIndex, users.size) })
            }
        }
    }
}
