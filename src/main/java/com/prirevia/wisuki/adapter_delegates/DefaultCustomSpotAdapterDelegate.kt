/*
 * Binds two kinds of row that share one layout: position 0 is an edit/done toggle, and any other
 * position is a current-location row. The toggle flips a private edit flag and reports the click
 * to an EditClickListener. The current-location row checks fine location permission and either
 * starts PermissionsActivity for a result or reads the last known location. A found location
 * becomes a private Spot, which is stored in SharedMemoryManager before Detailed is opened for it.
 */
package com.prirevia.wisuki.adapter_delegates

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.prirevia.wisuki.R
import com.prirevia.wisuki.activities.Detailed
import com.prirevia.wisuki.community.activities.PermissionsActivity
import com.prirevia.wisuki.community.util.PermissionsChecker
import com.prirevia.wisuki.helpers.AppPreferences
import com.prirevia.wisuki.helpers.SharedMemoryManager
import com.prirevia.wisuki.objects.Spot
import com.google.android.gms.location.LocationServices

/**
 * mContext supplies the strings and colours and starts the activities; mViewType is simply
 * returned by getViewType.
 */
class DefaultCustomSpotAdapterDelegate(private val mViewType: Int, private val mContext: Context, private val mEditClick: EditClickListener)
    : AdapterDelegate<Any> {

    interface EditClickListener{
        fun onEditClick(view: View)
    }

    /**
     * The toggle label is chosen from this flag during binding, so a changed label shows only once
     * row 0 is bound again.
     */
    private var mEditMode: Boolean = false

    override fun getViewType(): Int {
        return mViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_spot_default_items, parent, false)
        return DefaultCustomSpotViewHolder(v)
    }

    override fun onBindViewHolder(items: List<*>, position: Int, holder: RecyclerView.ViewHolder) {
        if(holder is DefaultCustomSpotViewHolder){
            if(position == 0){
                if(!mEditMode){
                    holder.name?.setText(mContext.getString(R.string.WKGE_EditButtonTitle))
                }else{
                    holder.name?.setText(mContext.getString(R.string.Done))
                }

                holder.name?.setTextColor(ContextCompat.getColor(mContext, R.color.primary_color))

                holder.itemView.setOnClickListener {
                    // The flag is flipped before the callback, so a rebind triggered by the
                    // listener already shows the new label.
                    mEditMode = !mEditMode
                    mEditClick.onEditClick(it)
                }
            }else{
                holder.name?.setText(mContext.getString(R.string.Current_location))
                holder.name?.setTextColor(ContextCompat.getColor(mContext, R.color.black))

                holder.itemView.setOnClickListener {
                    val permissionsChecker = PermissionsChecker(mContext)

                    // The spread operator passes the permission array as varargs.
                    if (permissionsChecker.lacksPermissions(*GPS_PERMISIONS)) {
                        val i = Intent(mContext, PermissionsActivity::class.java)
                        i.putExtra(DefaultCustomSpotAdapterDelegate.EXTRA_PERMISSIONS, GPS_PERMISIONS)
                        // The outcome arrives in the hosting Activity's result callback under
                        // request code 125; nothing in this class handles it.
                        ActivityCompat.startActivityForResult(mContext as Activity, i, 125, null)
                    } else {
                        getForecastFromCurrentCoordinates(mContext)
                    }
                }
            }

        }
    }

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return false
    }

    /**
     * name is nullable because the binding leaves it null when the id is absent and clears it on
     * unbind.
     */
    class DefaultCustomSpotViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        @JvmField
        @BindView(R.id.customSpotNameTV)
        var name: TextView? = null

        init {
            ButterKnife.bind(this, itemView)
        }
    }

    companion object {

        private val EXTRA_PERMISSIONS = "com.stylingandroid.permissions.EXTRA_PERMISSIONS"
        /**
         * The permission list that the current-location row checks, also sent to
         * PermissionsActivity as an extra.
         */
        val GPS_PERMISIONS = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)


        @JvmStatic
        @Synchronized
        fun getForecastFromCurrentCoordinates(context: Context) {
            val fusedLocationProviderClient =  LocationServices.getFusedLocationProviderClient(context)

            fusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
                val location = if (task.isSuccessful) task.result else null
                if(location == null){
                    Toast.makeText(context, R.string.User_location_could_not_be_determined, Toast.LENGTH_LONG).show()
                }else{
                    val privateSpot = Spot()
                    // Detailed receives only the id -1 in the intent; the coordinates reach it
                    // through the Spot stored in SharedMemoryManager.
                    privateSpot.spotID = -1
                    privateSpot.lat = location.latitude
                    privateSpot.lon = location.longitude
                    privateSpot.isPrivate = true
                    privateSpot.spotName = context.getString(R.string.Current_location)
                    SharedMemoryManager.getInstance(context).setPrivateSpot(privateSpot)

                    val i = Intent(context, Detailed::class.java)
                    i.putExtra("spot",  privateSpot.spotID)
                    // The current app mode from AppPreferences is passed along as an intent extra
                    // as well.
                    i.putExtra("app_mode",  AppPreferences.getInstance(context).appMode)
                    context.startActivity(i)
                }
            }
        }
    }
}
