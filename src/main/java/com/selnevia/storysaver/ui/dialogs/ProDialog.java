/*
 * Shows a full-screen premium offer with static feature icons, a looping pager of six promotional
 * images with a page indicator, and the monthly trial price fetched through ProStatus. Continue
 * taps go straight to the ProDialogListener. Leaving is gated by skipAvailable, which is set five
 * seconds after the images load, or at once if the price query fails. Back presses and the skip
 * view both go through onBackPressed, which ignores them until the flag is set and then reports
 * onSkip and dismisses.
 */
package com.selnevia.storysaver.ui.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.SkuDetails;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.bumptech.glide.Glide;
import com.selnevia.storysaver.R;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.PremiumPagerAdapter;
import unnamed.ProStatus;
import unnamed.SkuQueryListener;

public class ProDialog extends AppCompatDialog {

    @BindView(R.id.gd)
    ImageView ivBackground;
    @BindView(R.id.ff)
    ImageView imgPremium;
    @BindView(R.id.fg)
    ImageView imgPremium1;
    @BindView(R.id.fh)
    ImageView imgRemoveAds;
    @BindView(R.id.fi)
    ImageView imgSecret;
    @BindView(R.id.fj)
    ImageView imgSpeedUp;
    @BindView(R.id.fb)
    ImageView imgDownLoadMulti;
    @BindView(R.id.fa)
    ImageView imgDownLoadHighLight;
    @BindView(R.id.fk)
    ImageView imgUnLock;
    @BindView(R.id.ly)
    TextView tvSkip;
    @BindView(R.id.mx)
    LoopingViewPager viewpager;
    @BindView(R.id.lw)
    TextView tvContinue;
    @BindView(R.id.lx)
    TextView tvPriceInfo;
    @BindView(R.id.i1)
    PageIndicatorView pageIndicatorView;

    @BindString(R.string.e_)
    String priceInfoFormat;

    private ProDialogListener listener;

    /**
     * Starts false and becomes true only through showSkipButton or a failed price query; nothing
     * resets it.
     */
    private boolean skipAvailable;

    public ProDialog(Context context, ProDialogListener listener) {
        // A light theme without a title, with the window stretched below to fill the screen.
        super(context, android.R.style.Theme_Light);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.b6);
        // Binding has to follow setContentView and precede loadImages and loadPrice, which touch
        // the bound views.
        ButterKnife.bind(this);
        this.listener = listener;
        loadImages();
        loadPrice();
    }

    private void loadImages() {

        Glide
                .with(getContext())
                .load(R.drawable.db)
                .into(ivBackground);

        Glide
                .with(getContext())
                .load(R.drawable.f3)
                .into(imgPremium);

        Glide
                .with(getContext())
                .load(R.drawable.f3)
                .into(imgPremium1);


        Glide
                .with(getContext())
                .load(R.drawable.c7)
                .into(imgRemoveAds);

        Glide
                .with(getContext())
                .load(R.drawable.c8)
                .into(imgSecret);

        Glide
                .with(getContext())
                .load(R.drawable.c9)
                .into(imgSpeedUp);

        Glide
                .with(getContext())
                .load(R.drawable.c3)
                .into(imgDownLoadMulti);
        Glide
                .with(getContext())
                .load(R.drawable.c2)
                .into(imgDownLoadHighLight);

        Glide
                .with(getContext())
                .load(R.drawable.ce)
                .into(imgUnLock);

        // These six drawables are the pager pages, and the indicator count below comes from the
        // same list, so the two stay in step.
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.ad);
        images.add(R.drawable.ae);
        images.add(R.drawable.af);
        images.add(R.drawable.ag);
        images.add(R.drawable.ah);
        images.add(R.drawable.ai);

        viewpager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int newIndicatorPosition) {

            }

            @Override
            public void onIndicatorProgress(int newIndicatorPosition, float positionOffset) {
                // The indicator moves on every progress callback rather than only on settled page
                // changes, so it follows the swipe.
                pageIndicatorView.setSelection(newIndicatorPosition);
            }
        });

        pageIndicatorView.setCount(images.size());

        // Posted so the padding is computed after layout, when the pager's width and height are
        // known rather than still zero.
        viewpager.post(() -> adjustPadding());

        PremiumPagerAdapter adapter = new PremiumPagerAdapter(getContext(), images, true);
        viewpager.setAdapter(adapter);
        // The five-second skip timer starts here, before loadPrice sends its query.
        scheduleSkip();
    }

    // Pages are sized to a 1.4 width/height ratio and centered; a 24dp side padding is used when there is no spare width.
    private void adjustPadding() {
        // Lets neighbouring pages show in the padding area instead of being clipped.
        viewpager.setClipToPadding(false);
        // For example, a pager 500 px high gives 700 px wide pages: at 1080 px wide the padding is
        // (1080 - 700) / 2 = 190 px per side, while at 600 px wide the 24dp fallback stays.
        int expectedWidth = (int) (viewpager.getHeight() * 1.4f);
        int padding = AppUtils.INSTANCE.dpToPx(24);
        if (expectedWidth < viewpager.getWidth()) {
            padding = (viewpager.getWidth() - expectedWidth) / 2;
        }
        viewpager.setPadding(padding, 0, padding, 0);
        viewpager.setPageMargin(0);
    }

    private void loadPrice() {
        ProStatus.querySkus(getContext(), Collections.singletonList("story_premium_monthly_trial"), new SkuQueryListener() {
            @Override
            public void onSkusLoaded(HashMap<String, SkuDetails> detailsMap) {
                SkuDetails skuDetail = detailsMap.get("story_premium_monthly_trial");
                if (skuDetail == null) {
                    // A missing entry is only logged, and the skip stays hidden until the timer
                    // fires.
                    AnalyticsLogger.logEvent(getContext(), "offer_query_sku_not_found", null);
                    return;
                }
                AnalyticsLogger.logEvent(getContext(), "offer_query_success", null);
                tvPriceInfo.setText(String.format(priceInfoFormat, ProStatus.formatPrice(skuDetail)));
            }

            @Override
            public void onQueryFailed() {
                // When prices can't be loaded, the skip is offered at once instead of after the
                // timer.
                tvSkip.setVisibility(View.VISIBLE);
                skipAvailable = true;
                AnalyticsLogger.logEvent(getContext(), "offer_query_failed", null);
            }
        });
    }

    private void scheduleSkip() {
        // The Handler uses the looper of the thread that builds the dialog, and the delay is 5000
        // ms.
        new Handler().postDelayed(() -> showSkipButton(), 5000);
    }

    private void showSkipButton() {
        tvSkip.setVisibility(View.VISIBLE);
        skipAvailable = true;
    }

    @OnClick
    public void onContinueClicked() {
        // Does not dismiss the dialog; the listener decides what follows.
        listener.onContinue();
    }

    @OnClick
    public void onLaterClicked() {
        // Goes through onBackPressed so a skip tap obeys the same skipAvailable gate.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (skipAvailable) {
            // The listener hears about the skip before the dialog closes.
            listener.onSkip();
            ProDialog.this.dismiss();
        }
    }

    public interface ProDialogListener {

        void onContinue();

        void onSkip();

    }

}
