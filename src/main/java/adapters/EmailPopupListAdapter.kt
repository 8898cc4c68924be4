package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import io.id123.responderid.R

class EmailPopupListAdapter(
    context: Context,
    emailList: java.util.ArrayList<String>,
    listener: OnEmailSelectedListener
) :
    BaseAdapter() {
    private var context: Context = context
    private var emails: ArrayList<String> = emailList
    private val inflater: LayoutInflater
    private var listener: OnEmailSelectedListener

    private fun onItemClick(position: Int) {
        listener.onEmailSelected(this.emails.get(position))

    }

    override fun getCount(): Int {
        return emails.size
    }

    override fun getItem(position: Int): Any {
        return emails!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // Get viewHolder for existing row view
        var convertView = convertView
        val viewHolder: ListRowHolder
        if (convertView == null) {
            // The parameters are View root, and boolean attachToRoot.
            // if attachToRoot = true, then the inflated layout will be
            // automatically attached to root (The second parameter).
            convertView = inflater.inflate(R.layout.item_email_list, parent, false)

            // Get the ListRowHolder associated with each row view.
            viewHolder = ListRowHolder(convertView)

            // Cache the viewHolder object inside the fresh view.
            convertView.setTag(viewHolder)
        } else {
            // View is being recycled, retrieve the viewHolder object from tag.
            viewHolder = convertView.getTag() as ListRowHolder
        }
        viewHolder.getEmailText().setOnClickListener { onItemClick(position) }

        // Show the email of this row.
        viewHolder.getEmailText().setText(emails[position])
        return convertView
    }

    /**
     * ViewHolder that improves the performance of your ListView.
     */
    private class ListRowHolder(view: View?) {
        private val emailText: TextView

        fun getEmailText(): TextView {
            return emailText
        }

        init {
            emailText = view?.findViewById<View>(R.id.tv_email) as TextView
        }
    }

    init {
        inflater = LayoutInflater.from(context)
        this.listener = listener
    }

    interface OnEmailSelectedListener {
        fun onEmailSelected(email: String)
    }
}
