/*
 * Shows a premium offer dialog over a transparent window. The constructor inflates the layout,
 * lets the generated binding fill the view and string fields, and loads the background and feature
 * icons with Glide. It then asks ProStatus for the details of one subscription id and writes that
 * price into the price text when the answer arrives. A tap on the view bound to onContinueClicked
 * goes to the ContinueListener passed at construction, and the dialog does not dismiss itself on
 * that tap.
 */
package com.selnevia.storysaver.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.selnevia.storysaver.R;

import java.util.Collections;
import java.util.HashMap;

import unnamed.ProStatus;
import unnamed.SkuQueryListener;

public class Pro2Dialog extends AppCompatDialog {

    /**
     * Set once in the constructor and used only by onContinueClicked, so a null listener makes a
     * continue tap throw.
     */
    private ContinueListener listener;

    @BindView(R.id.lx)
    TextView tvPriceInfo;
    @BindView(R.id.lw)
    TextView tvContinue;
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
    @BindView(R.id.fg)
    ImageView imgPremium1;
    @BindView(R.id.f_)
    ImageView imgBackGround;
    /**
     * Filled by the binding from resources and formatted with a single argument, the price
     * returned by ProStatus.formatPrice.
     */
    @BindString(R.string.e_)
    String priceInfoFormat;

    public Pro2Dialog(Context context, ContinueListener listener) {
        super(context);
        // Clearing the window background leaves only the layout's own drawing visible around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.b7);
        setCanceledOnTouchOutside(false);
        // Must come after setContentView so the bound views exist, and before loadImages and the
        // price callback, which both use the bound fields.
        ButterKnife.bind(this);
        this.listener = listener;
        loadImages();
        // The same product id is requested here and looked up in the returned map below.
        ProStatus.querySkus(getContext(), Collections.singletonList("story_premium_monthly_trial"), new SkuQueryListener() {
            @Override
            public void onSkusLoaded(HashMap<String, SkuDetails> detailsMap) {
                SkuDetails skuDetail = detailsMap.get("story_premium_monthly_trial");
                // With no entry for the id, the price text stays as the layout set it.
                if (skuDetail == null) return;
                tvPriceInfo.setText(String.format(priceInfoFormat, ProStatus.formatPrice(skuDetail)));
            }

            @Override
            public void onQueryFailed() {

            }
        });

    }

    private void loadImages() {
        Glide.with(getContext())
                .load(R.drawable.db)
                .into(imgBackGround);

        Glide.with(getContext())
                .load(R.drawable.c7)
                .into(imgRemoveAds);

        Glide.with(getContext())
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

        Glide
                .with(getContext())
                .load(R.drawable.f3)
                .into(imgPremium1);

    }

    @OnClick
    public void onContinueClicked() {
        // Only forwards the tap, so closing the dialog is left to the listener.
        listener.onContinue();
    }

    public interface ContinueListener {

        void onContinue();

    }

}
