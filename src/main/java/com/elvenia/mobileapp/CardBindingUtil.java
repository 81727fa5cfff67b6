/*
 * Fills the views of a list card for either a forum thread or a resource. It picks light or dark
 * icons from `MainActivity.isNightMode`, loads avatars and icons through Glide with local
 * placeholders, formats the date and counts, colours the prefix chip from
 * `MainActivity.PrefixColor`, and gives the card and chips smooth rounded backgrounds with outline
 * clipping. Both binders also write the shared static fields `HistoryAdapter.DialogBg`, `PrefixBg`
 * and `CardRadius`, which later drawables and outline callbacks read. Click handlers copy the URL
 * or open `WebViewActivity`, and report problems through the caller's `ShowAlertDialogCallback`.
 */
package com.elvenia.mobileapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CardBindingUtil {

    // 回调接口，用于显示 AlertDialog
    public interface ShowAlertDialogCallback {
        /**
         * Both binders call this with a title and message and pass null as the result.
         */
        void show(String title, String message, Object result);
    }

    /**
     * The caller supplies every view, so one method can serve any layout with these widgets;
     * nothing is inflated here.
     */
    public static void bindThreadInfo(
            Context context,
            Thread thread,
            ImageView ivAvatar,
            TextView tvUsername,
            TextView tvPostDate,
            TextView tvThreadTitle,
            TextView tvPrefix,
            TextView tvViewCount,
            TextView tvReplyCount,
            ImageButton btnShare,
            ImageView tvViewImg,
            ImageView tvReplyImg,
            CardView cardView,
            CardView prefixContainer,
            CardView extraContainer1,
            CardView extraContainer2,
            ImageView tvPinImg,
            ShowAlertDialogCallback showCustomAlertDialog
    ) {
        // 夜间模式
        int avatarRes;
        // These static colours are shared with `HistoryAdapter` and are overwritten on every bind,
        // so whichever theme was active at the last bind wins.
        if (MainActivity.isNightMode) {
            HistoryAdapter.DialogBg = 0xFF1C1C1C;
            HistoryAdapter.PrefixBg = 0xFF2C2C2C;
            tvViewImg.setImageResource(R.drawable.view_dark);
            tvReplyImg.setImageResource(R.drawable.reply_dark);
            btnShare.setImageResource(R.drawable.share_dark);
            avatarRes = R.drawable.avatar_dark;
        } else {
            HistoryAdapter.DialogBg = Color.WHITE;
            HistoryAdapter.PrefixBg = 0xFFF2F2F2;
            tvViewImg.setImageResource(R.drawable.view);
            tvReplyImg.setImageResource(R.drawable.reply);
            btnShare.setImageResource(R.drawable.share);
            avatarRes = R.drawable.avatar;
        }

        // Avatar
        if (thread.user != null && thread.user.avatarUrls != null && thread.user.avatarUrls.medium != null) {
            Glide.with(context)
                    .load(thread.user.avatarUrls.medium)
                    .placeholder(avatarRes)
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(avatarRes);
        }

        // A thread without a user shows a fixed anonymous label.
        tvUsername.setText(thread.user != null ? thread.user.username : "匿名");

        // `postDate` is in seconds. Multiplying by the long 1000L gives milliseconds without int
        // overflow.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(thread.postDate * 1000L));
        tvPostDate.setText(dateStr);

        tvThreadTitle.setText(thread.title);
        tvViewCount.setText(HomeAdapter.formatCount(thread.viewCount));
        tvReplyCount.setText(HomeAdapter.formatCount(thread.replyCount));

        // The pinned flag is a string, and only the exact text "true" shows the pin icon.
        if(thread.isPostPinned.equals("true")){
            tvPinImg.setVisibility(View.VISIBLE);
        } else {
            tvPinImg.setVisibility(View.GONE);
        }

        // 背景样式
        HistoryAdapter.CardRadius = MainActivity.dpToPx(context, 16);
        cardView.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.DialogBg, HistoryAdapter.CardRadius));
        cardView.setClipToOutline(true);
        cardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Runs whenever the outline is computed, using the view's current size and the
                // `CardRadius` value at that moment, not at bind time.
                outline.setConvexPath(RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), HistoryAdapter.CardRadius));
            }
        });

        float prefixRadius = MainActivity.dpToPx(context, 18);

        // Prefix
        if (thread.prefix != null) {
            prefixContainer.setVisibility(View.VISIBLE);
            tvPrefix.setText(thread.prefix);
            // Default chip style is blue with white text; a matching `PrefixColor` key below
            // replaces both.
            prefixContainer.setBackground(new SmoothRoundRectDrawable(0xFF0D92FF, prefixRadius));
            tvPrefix.setTextColor(0xFFFFFFFF);

            // A key matches when it occurs anywhere in the prefix. Index 0 of its list is the text
            // colour and index 1 the chip background. Only the first match in the map's iteration
            // order is applied.
            for (String key : MainActivity.PrefixColor.keySet()) {
                if (thread.prefix.contains(key)) {
                    tvPrefix.setTextColor(MainActivity.PrefixColor.get(key).get(0));
                    prefixContainer.setBackground(new SmoothRoundRectDrawable(MainActivity.PrefixColor.get(key).get(1), prefixRadius));
                    break;
                }
            }
        } else {
            prefixContainer.setVisibility(View.GONE);
        }

        // Both extra chips use the `PrefixBg` value chosen at the top, so they follow the theme.
        extraContainer1.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, prefixRadius));
        extraContainer2.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, prefixRadius));

        // 分享
        btnShare.setOnClickListener(v -> {
            String url = thread.viewUrl;
            if (url != null && !url.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Thread URL", url));
                showCustomAlertDialog.show("提示", "帖子链接已复制到剪贴板", null);
            } else {
                showCustomAlertDialog.show("提示", "无法复制链接", null);
            }
        });

        // 点击打开 WebView
        cardView.setOnClickListener(v -> {
            String url = thread.viewUrl;
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } else {
                showCustomAlertDialog.show("提示", "无法打开帖子", null);
            }
        });
    }
    /**
     * Follows the same pattern as `bindThreadInfo` and adds the resource icon, tag line, rating,
     * price, downloads, version, category and digital badge. The resource model uses different
     * field names (`User.avatar_urls.m`, `view_url`).
     */
    public static void bindResourceInfo(
            Context context,
            Resource resource,
            ImageView ivAvatar,
            TextView tvUsername,
            TextView tvPostDate,
            TextView tvThreadTitle,
            TextView tvSubTitle,
            TextView tvPrefix,
            TextView tvRating,
            TextView tvPrice,
            TextView tvDownloadCount,
            TextView tvVersion,
            TextView tvCategory,
            ImageButton btnShare,
            ImageView tvDownloadImg,
            ImageView tvVersionImg,
            ImageView tvRatingImg,
            ImageView tvPriceImg,
            ImageView tvResIcon,
            CardView cardView,
            CardView prefixContainer,
            CardView ratingContainer,
            CardView priceContainer,
            CardView extraContainer1,
            CardView extraContainer2,
            CardView digitalContainer,
            CardBindingUtil.ShowAlertDialogCallback showCustomAlertDialog
    ) {
        // 夜间模式
        int avatarRes;
        int resIconRes;
        if (MainActivity.isNightMode) {
            HistoryAdapter.DialogBg = 0xFF1C1C1C;
            HistoryAdapter.PrefixBg = 0xFF2C2C2C;
            tvDownloadImg.setImageResource(R.drawable.download_count_dark);
            tvVersionImg.setImageResource(R.drawable.version_dark);
            tvPriceImg.setImageResource(R.drawable.price_dark);
            btnShare.setImageResource(R.drawable.share_dark);
            avatarRes = R.drawable.avatar_dark;
            resIconRes = R.drawable.res_icon_dark;
        } else {
            HistoryAdapter.DialogBg = Color.WHITE;
            HistoryAdapter.PrefixBg = 0xFFF2F2F2;
            tvDownloadImg.setImageResource(R.drawable.download_count);
            tvVersionImg.setImageResource(R.drawable.version);
            tvPriceImg.setImageResource(R.drawable.price);
            btnShare.setImageResource(R.drawable.share);
            avatarRes = R.drawable.avatar;
            resIconRes = R.drawable.res_icon;
        }

        // One 18 dp radius is shared by the badge outlines and chip backgrounds; the outline
        // lambdas capture this local.
        float radius = MainActivity.dpToPx(context, 18);

        digitalContainer.setClipToOutline(true);

        digitalContainer.setOutlineProvider(new ViewOutlineProvider() {

            @Override

            public void getOutline(View view, Outline outline) {

                outline.setConvexPath(RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), radius));

            }

        });

        // The type "digital" shows the digital badge and, further down, switches the download
        // figure to the purchase count.
        if(resource.xfa_rmmp_type.equals("digital")){
            digitalContainer.setVisibility(View.VISIBLE);
        } else {
            digitalContainer.setVisibility(View.GONE);
        }

        // Without an icon URL the themed local icon is set directly.
        if(resource.icon_url!=null){
            Glide.with(context)
                .load(resource.icon_url)
                .placeholder(resIconRes)
                .into(tvResIcon);
        } else {
            tvResIcon.setImageResource(resIconRes);
        }

        // Avatar
        if (resource.User != null && resource.User.avatar_urls != null && resource.User.avatar_urls.m != null) {
            Glide.with(context)
                    .load(resource.User.avatar_urls.m)
                    .placeholder(avatarRes)
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(avatarRes);
        }
        tvUsername.setText(resource.User != null ? resource.User.username : "匿名");

        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(resource.resource_date * 1000L));
        tvPostDate.setText(dateStr);
        tvThreadTitle.setText(resource.title);

        if (resource.tag_line != null) {
            tvSubTitle.setText(resource.tag_line);
            tvSubTitle.setVisibility(View.VISIBLE);
        } else {
            tvSubTitle.setVisibility(View.GONE);
        }

        ratingContainer.setClipToOutline(true);

        ratingContainer.setOutlineProvider(new ViewOutlineProvider() {

            @Override

            public void getOutline(View view, Outline outline) {

                outline.setConvexPath(RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), radius));

            }

        });

        // The average is compared by its string form, so only an exact zero ("0.0") hides the
        // rating chip. Otherwise it is rounded to one decimal, e.g. 4.26 → 42.6 → 43 → 4.3.
        if(String.valueOf(resource.rating_avg).equals("0.0")){
            ratingContainer.setVisibility(View.GONE);
        } else {
            tvRating.setText(String.valueOf(Math.round(resource.rating_avg * 10.0) / 10.0));
            ratingContainer.setVisibility(View.VISIBLE);
        }

        // Both price fields are strings parsed as floats, and the larger is used. For example, "0"
        // and "12.5" give 12.5.
        float price = Math.max(Float.parseFloat(resource.price),Float.parseFloat(resource.xfa_rmmp_amount));

        if(price == 0){
            priceContainer.setVisibility(View.GONE);
        } else if(price == 99999) {
            tvPrice.setText("站外付费");
            priceContainer.setVisibility(View.VISIBLE);
        } else {
            // Float concatenation keeps a decimal, so a price of 10 shows as "¥10.0".
            tvPrice.setText("¥" + price);
            priceContainer.setVisibility(View.VISIBLE);
        }

        // Digital resources count purchases; all others count downloads.
        if(resource.xfa_rmmp_type.equals("digital")){
            tvDownloadCount.setText(HomeAdapter.formatCount(resource.xfa_rmmp_purchases));
        } else {
            tvDownloadCount.setText(HomeAdapter.formatCount(resource.download_count));
        }

        // A missing version shows a fixed placeholder instead of an empty field.
        tvVersion.setText(resource.version != null ? resource.version : "空");
        // With no category a reused view is emptied, as the layout starts.
        if (resource.Category != null && resource.Category.title != null) {
            tvCategory.setText(resource.Category.title);
        } else {
            tvCategory.setText("");
        }

        // 背景样式
        HistoryAdapter.CardRadius = MainActivity.dpToPx(context, 16);
        cardView.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.DialogBg, HistoryAdapter.CardRadius));
        cardView.setClipToOutline(true);
        cardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setConvexPath(RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), HistoryAdapter.CardRadius));
            }
        });

        // Prefix
        if (resource.prefix != null) {
            tvPrefix.setText(resource.prefix);
            prefixContainer.setVisibility(View.VISIBLE);
            prefixContainer.setBackground(new SmoothRoundRectDrawable(0xFF0D92FF, radius));
            tvPrefix.setTextColor(0xFFFFFFFF);
            for (String key : MainActivity.PrefixColor.keySet()) {
                if (resource.prefix.contains(key)) {
                    tvPrefix.setTextColor(MainActivity.PrefixColor.get(key).get(0));
                    prefixContainer.setBackground(new SmoothRoundRectDrawable(MainActivity.PrefixColor.get(key).get(1), radius));
                    break;
                }
            }
        } else {
            prefixContainer.setVisibility(View.GONE);
        }

        // All four chips take the theme background chosen at the top of this method.
        ratingContainer.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, radius));
        priceContainer.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, radius));
        extraContainer1.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, radius));
        extraContainer2.setBackground(new SmoothRoundRectDrawable(HistoryAdapter.PrefixBg, radius));

        // 分享
        btnShare.setOnClickListener(v -> {
            String url = resource.view_url;
            if (url != null && !url.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Resource URL", url));
                showCustomAlertDialog.show("提示", "资源链接已复制到剪贴板", null);
            } else {
                showCustomAlertDialog.show("提示", "无法复制链接", null);
            }
        });

        // 点击打开 WebView
        cardView.setOnClickListener(v -> {
            String url = resource.view_url;
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } else {
                showCustomAlertDialog.show("提示", "无法打开资源", null);
            }
        });
    }

}
