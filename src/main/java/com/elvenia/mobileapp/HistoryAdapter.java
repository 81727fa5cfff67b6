/*
 * Shows a mixed list of Thread items, Resource items and plain strings in a RecyclerView, with a
 * spacer row for the bottom system bar at the end. getItemViewType picks a view type from the
 * runtime class of each entry, onCreateViewHolder inflates the matching card layout, and
 * onBindViewHolder hands the entry to that holder's bind method. Thread and resource cards are
 * filled by CardBindingUtil, which gets a callback that opens showCustomAlertDialog, a one-button
 * dialog styled by the static DialogBg and AlartRadius values. The adapter reads and appends to
 * the caller's list directly, so the list and the adapter share state.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.JsResult;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public statics read each time a dialog is built, so a change takes effect on the next
     * dialog; AlartRadius and DialogBg feed the SmoothRoundRectDrawable set behind the dialog.
     */
    public static float AlartRadius=60f,CardRadius=60f;
    public static int DialogBg=Color.WHITE,PrefixBg=0xfff2f2f2;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; they only
     * need to be distinct from each other.
     */
    private static final int TYPE_THREAD = 1;
    private static final int TYPE_RESOURCE = 2;
    private static final int TYPE_CATEGORY_TITLE = 3;
    private static final int TYPE_SYSTEM_BAR_BOTTOM=4;
    private final Context context;
    /**
     * Held by reference, not copied, so the constructor's append lands in the caller's list too,
     * and every position lookup reads the caller's current contents.
     */
    private List<Object> itemList;

    /**
     * Appends the "BOTTOM_BAR" marker, so right after construction the last row is the system-bar
     * spacer; the list must accept add, and building a second adapter over the same list appends a
     * second marker.
     */
    public HistoryAdapter(Context context, List<Object> itemList) {
        this.context = context;
        this.itemList = itemList;
        // 在列表末尾添加底部导航栏占位项
        itemList.add("BOTTOM_BAR");
    }

    @Override
    public int getItemViewType(int position) {
        Object item = itemList.get(position);
        if (item instanceof Thread) {
            return TYPE_THREAD;
        } else if (item instanceof Resource) {
            return TYPE_RESOURCE;
        } else if (item instanceof String && "BOTTOM_BAR".equals(item)) {
            return TYPE_SYSTEM_BAR_BOTTOM;
        } else if (item instanceof String) {
            return TYPE_CATEGORY_TITLE;  // 其他字符串项显示为分类标题
        }
        // Any other class, and a null entry, returns -1, which the final else of
        // onCreateViewHolder turns into a category title holder that onBindViewHolder then leaves
        // unbound.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself while still
        // applying the parent's layout params.
        if (viewType == TYPE_THREAD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_thread_card, parent, false);
            return new ThreadViewHolder(view);
        } else if (viewType == TYPE_RESOURCE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_resource_card, parent, false);
            return new ResourceViewHolder(view);
        }else if (viewType == TYPE_SYSTEM_BAR_BOTTOM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_systembar_bottom, parent, false);
            return new SystemBarBottomViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_category_title, parent, false);
            return new CategoryTitleViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = itemList.get(position);
        // Each branch checks both the holder class and the item class, so a mismatched pair binds
        // nothing; the bottom-bar holder has no branch because its padding is set once when it is
        // created.
        if (holder instanceof ThreadViewHolder && item instanceof Thread) {
            ThreadViewHolder threadViewHolder = (ThreadViewHolder) holder;
            Thread thread = (Thread) item;
            threadViewHolder.bind(thread);
        } else if (holder instanceof ResourceViewHolder && item instanceof Resource) {
            ResourceViewHolder resourceViewHolder = (ResourceViewHolder) holder;
            Resource resource = (Resource) item;
            resourceViewHolder.bind(resource);
        } else if (holder instanceof CategoryTitleViewHolder && item instanceof String) {
            CategoryTitleViewHolder categoryTitleViewHolder = (CategoryTitleViewHolder) holder;
            String subtitle = (String) item;
            categoryTitleViewHolder.bind(subtitle);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Builds a single-button dialog from dialog_custom; result may be null, as in the resource
     * card's empty-URL case, and is confirmed only when the button is pressed.
     */
    private void showCustomAlertDialog(String title, String message,  JsResult result) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Dims the screen behind the dialog to half; requireNonNull throws if the dialog has no
        // window.
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        // Outside taps are ignored, leaving the button as the touch path that closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // A transparent window lets the rounded SmoothRoundRectDrawable set below show its
            // corners instead of a rectangular default background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        FrameLayout dialog_custom_layout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        dialog_custom_layout.setBackground(new SmoothRoundRectDrawable(DialogBg,AlartRadius));
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout actionDivider= dialogView.findViewById(R.id.action_divider);
        dialogTitle.setText(title);
        dialogMessage.setText(message);
        positiveButton.setText("确定");
        // The result is confirmed before the dialog is dismissed; a null result is skipped and the
        // dialog still closes.
        positiveButton.setOnClickListener(v -> {
            if (result != null) {
                result.confirm();
            }
            dialog.dismiss();
        });
        // Hiding the negative button and the divider between the buttons leaves only the confirm
        // action visible.
        actionDivider.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Holds one TextView that shows the category string as given.
     */
    class CategoryTitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        CategoryTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvCategoryTitle);
        }

        void bind(String categoryname) {
            title.setText(categoryname);
        }
    }

    /**
     * Caches the views of item_thread_card once per holder so each bind can hand them to
     * CardBindingUtil without repeated lookups.
     */
    class ThreadViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView  tvUsername,tvPostDate,tvThreadTitle,tvPrefix,tvViewCount,tvReplyCount;
        ImageButton btnShare;
        ImageView tvViewImg,tvReplyImg,tvPinImg;
        CardView cardView, prefix1, prefix2, prefix3;

        public ThreadViewHolder(@NonNull View view) {
            super(view);
            cardView=view.findViewById(R.id.card);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUsername = view.findViewById(R.id.tvUsername);
            tvPostDate = view.findViewById(R.id.tvPostDate);
            tvThreadTitle = view.findViewById(R.id.tvThreadTitle);
            tvPrefix = view.findViewById(R.id.tvPrefix);
            tvViewCount = view.findViewById(R.id.tvViewCount);
            tvReplyCount = view.findViewById(R.id.tvReplyCount);
            btnShare = view.findViewById(R.id.btnShare);
            tvViewImg = view.findViewById(R.id.tvViewImg);
            tvReplyImg = view.findViewById(R.id.tvReplyImg);
            prefix1 = view.findViewById(R.id.prefix1);
            prefix2 = view.findViewById(R.id.prefix2);
            prefix3 = view.findViewById(R.id.prefix3);
            tvPinImg = view.findViewById(R.id.tvPinImg);
        }

        public void bind(final Thread thread) {
            // The callback casts its third argument to JsResult, so CardBindingUtil must pass a
            // JsResult or null there, or the cast throws ClassCastException.
            CardBindingUtil.bindThreadInfo(context,thread,ivAvatar,tvUsername,tvPostDate,tvThreadTitle, tvPrefix,tvViewCount,tvReplyCount, btnShare,tvViewImg,tvReplyImg,cardView,prefix1,prefix2,prefix3,tvPinImg,(title, message, result)-> showCustomAlertDialog(title,message,(JsResult) result));  // 绑定线程信息
        }
    }
    /**
     * Caches the views of item_resource_card; bind fills most of them through CardBindingUtil,
     * then sets the category chip, the digital marker, clipping and click handling itself.
     */
    class ResourceViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView  tvUsername, tvPostDate, tvThreadTitle,tvSubTitle, tvPrefix, tvViewCount, tvReplyCount, tvDownloadCount ,tvVersion ,tvCategory;
        ImageButton btnShare;
        ImageView tvDownloadImg,tvVersionImg,tvRatingImg,tvPriceImg,tvResIcon;
        CardView cardView, prefix1, prefix2, prefix3, prefix4, prefix5,prefix6;
        LinearLayout prefix0;
        HorizontalScrollView scrollView;
        public ResourceViewHolder(@NonNull View view) {
            super(view);
            cardView=view.findViewById(R.id.card);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUsername = view.findViewById(R.id.tvUsername);
            tvPostDate = view.findViewById(R.id.tvPostDate);
            tvThreadTitle = view.findViewById(R.id.tvThreadTitle);
            tvSubTitle = view.findViewById(R.id.tvSubTitle);
            tvPrefix = view.findViewById(R.id.tvPrefix);
            tvViewCount = view.findViewById(R.id.tvViewCount);
            tvReplyCount = view.findViewById(R.id.tvReplyCount);
            tvDownloadCount = view.findViewById(R.id.tvDownloadCount);
            tvVersion = view.findViewById(R.id.tvVersion);
            tvCategory = view.findViewById(R.id.tvCategory);
            tvDownloadImg = view.findViewById(R.id.tvDownloadImg);
            tvVersionImg = view.findViewById(R.id.tvVersionImg);
            // tvRatingImg and tvPriceImg are looked up by the tvViewImg and tvReplyImg ids, so the
            // resource layout uses those ids for these two icons.
            tvRatingImg = view.findViewById(R.id.tvViewImg);
            tvPriceImg = view.findViewById(R.id.tvReplyImg);
            tvResIcon = view.findViewById(R.id.tvResIcon);
            btnShare = view.findViewById(R.id.btnShare);
            prefix0 = view.findViewById(R.id.prefix0);
            prefix1 = view.findViewById(R.id.prefix1);
            prefix2 = view.findViewById(R.id.prefix2);
            prefix3 = view.findViewById(R.id.prefix3);
            prefix4 = view.findViewById(R.id.prefix4);
            prefix5 = view.findViewById(R.id.prefix5);
            prefix6 = view.findViewById(R.id.prefix6);
            scrollView = view.findViewById(R.id.scrollView);
        }

        public void bind(final Resource resource) {
            CardBindingUtil.bindResourceInfo(context,resource,ivAvatar,tvUsername,tvPostDate,tvThreadTitle,tvSubTitle, tvPrefix,tvViewCount,tvReplyCount, tvDownloadCount,tvVersion,tvCategory,btnShare,tvDownloadImg,tvVersionImg,tvRatingImg,tvPriceImg,tvResIcon,cardView,prefix1,prefix2,prefix3,prefix4,prefix5,prefix6,(title, message, result)-> showCustomAlertDialog(title,message,(JsResult) result));  // 绑定资源信息
            // xfa_rmmp_type is dereferenced, so it must be non-null; prefix6 is shown only for the
            // value "digital". Both branches set visibility because a recycled holder may carry
            // the state of an earlier resource.
            if(resource.xfa_rmmp_type.equals("digital")){
                prefix6.setVisibility(View.VISIBLE);
            }else {
                prefix6.setVisibility(View.GONE);
            }

            // resource.Category must be non-null; a null title hides prefix0, otherwise prefix0
            // shows the title and opens Category.view_url in WebViewActivity when tapped.
            String categoryName=resource.Category.title;
            if(categoryName!=null){
                prefix0.setVisibility(View.VISIBLE);
                tvCategory.setText(categoryName);
                prefix0.setOnClickListener(v -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", resource.Category.view_url);
                    context.startActivity(intent);
                });
            }else {
                prefix0.setVisibility(View.GONE);
            }

            final float radius = MainActivity.dpToPx(context,18f);
            //裁切圆角
            prefix0.setClipToOutline(true);
            // The outline path is rebuilt from the view's current width and height whenever the
            // system asks, so the smooth corners follow size changes; setClipToOutline makes
            // prefix0's content clip to that path.
            prefix0.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setConvexPath(RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), radius));
                }
            });

            // Resets the horizontal scroll of the prefix row, which a recycled holder would
            // otherwise keep from its previous resource.
            scrollView.scrollTo(0, 0);
            // 点击卡片时打开资源页面
            cardView.setOnClickListener(v -> {
                // view_url is read at click time, not at bind time; null or empty shows an info
                // dialog with no JsResult instead of starting WebViewActivity.
                String productUrl =resource.view_url;
                // 检查URL是否有效
                if (productUrl != null && !productUrl.isEmpty()) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", productUrl);
                    context.startActivity(intent);
                } else {
                    showCustomAlertDialog("提示", "无法打开资源" , null);
                }
            });
        }
    }

    /**
     * Spacer row whose top padding is the navigation bar height plus 10 px, read once at creation;
     * a later change to MainActivity.navigationBarHeightOrigin reaches only holders created
     * afterwards.
     */
    class SystemBarBottomViewHolder extends RecyclerView.ViewHolder {
        LinearLayout systemBarsBottom;
        SystemBarBottomViewHolder(@NonNull View itemView) {
            super(itemView);
            systemBarsBottom = itemView.findViewById(R.id.systemBarsBottom);
            systemBarsBottom.setPadding(0, MainActivity.navigationBarHeightOrigin+10, 0, 0);
        }
    }
}
