/*
 * Wires a custom spot row holder to its layout. The constructor looks up four required views by id
 * in the source view and stores each one in a holder field. unbind clears those fields and
 * releases the target.
 */
package com.prirevia.wisuki.adapter_delegates;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class CustomSpotAdapterDelegate$CustomSpotViewHolder_ViewBinding implements Unbinder {
  private CustomSpotAdapterDelegate.CustomSpotViewHolder target;

  public CustomSpotAdapterDelegate$CustomSpotViewHolder_ViewBinding(CustomSpotAdapterDelegate.CustomSpotViewHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of the wrong class fails here at construction, with the field name in
    // the message.
    target.name = Utils.findRequiredViewAsType(source, R.id.customSpotNameTV, "field 'name'", TextView.class);
    target.editModeImageView = Utils.findRequiredViewAsType(source, R.id.editModeIV, "field 'editModeImageView'", ImageView.class);
    target.deleteCustomSpotRL = Utils.findRequiredViewAsType(source, R.id.deleteRL, "field 'deleteCustomSpotRL'", RelativeLayout.class);
    target.wavesSwitchCompat = Utils.findRequiredViewAsType(source, R.id.wavesSwitch, "field 'wavesSwitchCompat'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    CustomSpotAdapterDelegate.CustomSpotViewHolder target = this.target;
    // unbind may run only once, because the target is set to null on the first call and a second
    // call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.editModeImageView = null;
    target.deleteCustomSpotRL = null;
    target.wavesSwitchCompat = null;
  }
}
