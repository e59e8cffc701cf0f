/*
 * Fills a DefaultCustomSpotViewHolder's name by looking up customSpotNameTV in the given view at
 * construction; unbind sets name back to null and drops the held target, so a second unbind throws
 * IllegalStateException.
 */
package com.prirevia.wisuki.adapter_delegates

import android.view.View
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.prirevia.wisuki.R

class `DefaultCustomSpotAdapterDelegate$DefaultCustomSpotViewHolder_ViewBinding`(
  target: DefaultCustomSpotAdapterDelegate.DefaultCustomSpotViewHolder,
  view: View
) : Unbinder {
  private var target: DefaultCustomSpotAdapterDelegate.DefaultCustomSpotViewHolder?

  init {
    this.target = target

    target.name = Utils.findOptionalViewAsType<TextView>(view, R.id.customSpotNameTV, "field 'name'",
        TextView::class.java)
  }

  override fun unbind() {
    val target = this.target ?: throw IllegalStateException("Bindings already cleared.")
    this.target = null

    target.name = null
  }
}
