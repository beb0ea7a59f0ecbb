/*
 * Fills Pro2Dialog's annotated fields from the inflated view tree and the string resources, and
 * routes clicks on the continue view to onContinueClicked; unbind undoes both. Each required
 * lookup throws when the id is absent or the view has another type, so the layout must keep every
 * id used here.
 */
package com.selnevia.storysaver.ui.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.selnevia.storysaver.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Pro2Dialog_ViewBinding implements Unbinder {
  private Pro2Dialog target;

  /**
   * Kept only so unbind can remove the click listener set on it.
   */
  private View continueView;

  public Pro2Dialog_ViewBinding(final Pro2Dialog target, View source) {
    this.target = target;

    View view;
    target.tvPriceInfo = Utils.findRequiredViewAsType(source, R.id.lx, "field 'tvPriceInfo'", TextView.class);
    target.tvContinue = Utils.findRequiredViewAsType(source, R.id.lw, "field 'tvContinue'", TextView.class);
    target.imgRemoveAds = Utils.findRequiredViewAsType(source, R.id.fh, "field 'imgRemoveAds'", ImageView.class);
    target.imgSecret = Utils.findRequiredViewAsType(source, R.id.fi, "field 'imgSecret'", ImageView.class);
    target.imgSpeedUp = Utils.findRequiredViewAsType(source, R.id.fj, "field 'imgSpeedUp'", ImageView.class);
    target.imgDownLoadMulti = Utils.findRequiredViewAsType(source, R.id.fb, "field 'imgDownLoadMulti'", ImageView.class);
    target.imgDownLoadHighLight = Utils.findRequiredViewAsType(source, R.id.fa, "field 'imgDownLoadHighLight'", ImageView.class);
    target.imgUnLock = Utils.findRequiredViewAsType(source, R.id.fk, "field 'imgUnLock'", ImageView.class);
    target.imgPremium1 = Utils.findRequiredViewAsType(source, R.id.fg, "field 'imgPremium1'", ImageView.class);
    target.imgBackGround = Utils.findRequiredViewAsType(source, R.id.f_, "field 'imgBackGround'", ImageView.class);
    // The click target is the view with this id, found apart from tvContinue and its own id.
    view = Utils.findRequiredView(source, R.id.bl, "method 'onContinueClicked'");
    continueView = view;
    // The debouncing listener drops a repeated click that arrives before its posted reset, so a
    // quick double tap calls onContinueClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContinueClicked();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // The format string is read once here, and unbind leaves it in place.
    target.priceInfoFormat = res.getString(R.string.e_);
  }

  @Override
  public void unbind() {
    Pro2Dialog target = this.target;
    // A second unbind throws, since target is cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPriceInfo = null;
    target.tvContinue = null;
    target.imgRemoveAds = null;
    target.imgSecret = null;
    target.imgSpeedUp = null;
    target.imgDownLoadMulti = null;
    target.imgDownLoadHighLight = null;
    target.imgUnLock = null;
    target.imgPremium1 = null;
    target.imgBackGround = null;

    // Removing the listener stops later clicks from reaching the dialog after unbind.
    continueView.setOnClickListener(null);
    continueView = null;
  }
}
