/*
 * Fills ProDialog's annotated fields from the inflated view tree and the price format from
 * resources. It wires two click targets, the skip view to onLaterClicked and the continue view to
 * onContinueClicked. Every lookup is required and throws if the id is missing or the view has
 * another type, so the layout must keep all these ids. unbind nulls the view fields and detaches
 * both listeners, while the string field stays set.
 */
package com.selnevia.storysaver.ui.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.selnevia.storysaver.R;
import com.rd.PageIndicatorView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ProDialog_ViewBinding implements Unbinder {
  private ProDialog target;

  /**
   * Together with continueView, held only so unbind can detach the listeners set on them.
   */
  private View laterView;

  private View continueView;

  public ProDialog_ViewBinding(final ProDialog target, View source) {
    this.target = target;

    View view;
    target.ivBackground = Utils.findRequiredViewAsType(source, R.id.gd, "field 'ivBackground'", ImageView.class);
    target.imgPremium = Utils.findRequiredViewAsType(source, R.id.ff, "field 'imgPremium'", ImageView.class);
    target.imgPremium1 = Utils.findRequiredViewAsType(source, R.id.fg, "field 'imgPremium1'", ImageView.class);
    target.imgRemoveAds = Utils.findRequiredViewAsType(source, R.id.fh, "field 'imgRemoveAds'", ImageView.class);
    target.imgSecret = Utils.findRequiredViewAsType(source, R.id.fi, "field 'imgSecret'", ImageView.class);
    target.imgSpeedUp = Utils.findRequiredViewAsType(source, R.id.fj, "field 'imgSpeedUp'", ImageView.class);
    target.imgDownLoadMulti = Utils.findRequiredViewAsType(source, R.id.fb, "field 'imgDownLoadMulti'", ImageView.class);
    target.imgDownLoadHighLight = Utils.findRequiredViewAsType(source, R.id.fa, "field 'imgDownLoadHighLight'", ImageView.class);
    target.imgUnLock = Utils.findRequiredViewAsType(source, R.id.fk, "field 'imgUnLock'", ImageView.class);
    // One view is both the tvSkip field and the onLaterClicked target, so it is found once and
    // then cast.
    view = Utils.findRequiredView(source, R.id.ly, "field 'tvSkip' and method 'onLaterClicked'");
    target.tvSkip = Utils.castView(view, R.id.ly, "field 'tvSkip'", TextView.class);
    laterView = view;
    // Debounced like the continue view: a repeated click that arrives before the posted reset is
    // dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLaterClicked();
      }
    });
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.mx, "field 'viewpager'", LoopingViewPager.class);
    target.tvContinue = Utils.findRequiredViewAsType(source, R.id.lw, "field 'tvContinue'", TextView.class);
    target.tvPriceInfo = Utils.findRequiredViewAsType(source, R.id.lx, "field 'tvPriceInfo'", TextView.class);
    target.pageIndicatorView = Utils.findRequiredViewAsType(source, R.id.i1, "field 'pageIndicatorView'", PageIndicatorView.class);
    // Continue clicks come from the view with this id, which is looked up apart from tvContinue.
    view = Utils.findRequiredView(source, R.id.bl, "method 'onContinueClicked'");
    continueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContinueClicked();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    target.priceInfoFormat = res.getString(R.string.e_);
  }

  @Override
  public void unbind() {
    ProDialog target = this.target;
    // Calling unbind twice throws, because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBackground = null;
    target.imgPremium = null;
    target.imgPremium1 = null;
    target.imgRemoveAds = null;
    target.imgSecret = null;
    target.imgSpeedUp = null;
    target.imgDownLoadMulti = null;
    target.imgDownLoadHighLight = null;
    target.imgUnLock = null;
    target.tvSkip = null;
    target.viewpager = null;
    target.tvContinue = null;
    target.tvPriceInfo = null;
    target.pageIndicatorView = null;

    // Detaching the listeners keeps clicks after unbind from reaching the dialog.
    laterView.setOnClickListener(null);
    laterView = null;
    continueView.setOnClickListener(null);
    continueView = null;
  }
}
