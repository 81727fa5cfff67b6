/*
 * Drives a vertical RecyclerView list whose rows are a header card, a banner carousel, category
 * titles, forum cards and a bottom spacer. All rows live in one mixed items list and are told
 * apart by runtime type in getItemViewType. Forum cards paint a per-forum picture that is fetched
 * once, drawn onto a canvas sized to the card, colour-filtered in night mode and cached as a PNG
 * in the cache directory. The carousel fetches a JSON banner config on a background thread,
 * falling back to the last stored copy, and pages through banners in a nested horizontal
 * RecyclerView that advances every five seconds while attached. AVIF banners are decoded on a
 * small shared executor, other file extensions are tried in turn when that fails, and a per-bind
 * token discards late results.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.github.penfeizhou.animation.avif.AVIFDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Strings are row markers ("HEADER", "CAROUSEL", "BOTTOM_BAR") or category titles, and
     * ForumCardData objects are forum cards. getItemViewType, onBindViewHolder and the card click
     * listener all branch on these runtime types, so a new row kind needs a branch in each.
     */
    private List<Object> items = new ArrayList<>();
    private Context context;

    /**
     * These values only need to be distinct; they reach onCreateViewHolder through
     * getItemViewType.
     */
    private final static int VIEW_TYPE_CATEGORY_TITLE = 0;
    private final static int VIEW_TYPE_FORUM_CARD = 1;
    private final static int VIEW_TYPE_SYSTEM_BAR_BOTTOM = 2;
    private final static int VIEW_TYPE_CAROUSEL = 3;
    private final static int VIEW_TYPE_HEADER = 4;
    /**
     * Counted from each time the carousel settles, because the scroll listener reschedules on
     * every idle state.
     */
    private static final long CAROUSEL_AUTO_SCROLL_DELAY_MS = 5000;
    /**
     * Group 1 captures an optional quote and the backreference requires the same quote to close.
     * For example, "url('a.png') center" gives group 2 "a.png", and "url(b.jpg)" gives "b.jpg"
     * with an empty group 1.
     */
    private static final Pattern CSS_URL_PATTERN = Pattern.compile("url\\((['\"]?)(.*?)\\1\\)");
    /**
     * Static, so every banner holder in every adapter shares the same two threads; further AVIF
     * decodes wait in the queue.
     */
    private static final ExecutorService AVIF_FALLBACK_EXECUTOR = Executors.newFixedThreadPool(2);
    public static float AlartRadius = 60;
    public static float CardRadius = 60;
    /**
     * Static colours rewritten by applyCardChrome and HeaderViewHolder.bind on each bind, so they
     * always hold the theme of the most recent bind, for every instance.
     */
    public static int DialogBg = 0xFFffffff;
    public static int PrefixBg = 0xFFF2F2F2;
    /**
     * Maps a banner background URL to whether its bitmap measured as light; true means the
     * indicators are drawn black. It is filled in Glide callbacks and read in
     * shouldUseDarkIndicators, both on the main thread.
     */
    private final java.util.Map<String, Boolean> carouselBackgroundIndicatorToneCache = new java.util.HashMap<>();
    /**
     * Set by each CarouselViewHolder when it is constructed; banner background loads post it so
     * the indicators are recoloured once a tone has been cached.
     */
    private Runnable carouselIndicatorRefreshAction;

    /**
     * Example: from MainActivity, sections ("A" with cards c1, c2) and (blank title with c3) give
     * [HEADER, CAROUSEL, "A", c1, c2, c3, BOTTOM_BAR], seven rows.
     */
    public HomeAdapter(Context context, List<CategorySection> categorySections) {
        this.context = context;

        // Only the main screen gets the header and carousel rows; other hosts start directly with
        // the categories.
        if (context instanceof MainActivity) {
            items.add("HEADER");
            items.add("CAROUSEL");
        }

        // Populate the items list
        for (CategorySection section : categorySections) {
            // A null or blank title adds no title row, but that section's cards are still
            // appended.
            if (section.categoryTitle != null && !section.categoryTitle.trim().isEmpty()) {
                items.add(section.categoryTitle);
            }
            items.addAll(section.forumCards);
        }

        // Add the system bar at the bottom
        items.add("BOTTOM_BAR");
    }

    @Override
    public int getItemViewType(int position) {
        // Any String other than the three markers is treated as a category title.
        Object item = items.get(position);
        if (item instanceof String) {
            if ("BOTTOM_BAR".equals(item)) {
                return VIEW_TYPE_SYSTEM_BAR_BOTTOM;
            }
            if ("HEADER".equals(item)) {
                return VIEW_TYPE_HEADER;
            }
            if ("CAROUSEL".equals(item)) {
                return VIEW_TYPE_CAROUSEL;
            }
            return VIEW_TYPE_CATEGORY_TITLE;
        } else {
            return VIEW_TYPE_FORUM_CARD;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, because the RecyclerView attaches the row
        // itself.
        if (viewType == VIEW_TYPE_CATEGORY_TITLE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_title, parent, false);
            return new CategoryTitleViewHolder(view);
        } else if (viewType == VIEW_TYPE_FORUM_CARD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_card, parent, false);
            return new ForumCardViewHolder(view);
        } else if (viewType == VIEW_TYPE_SYSTEM_BAR_BOTTOM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_systembar_bottom, parent, false);
            return new SystemBarBottomViewHolder(view);
        } else if (viewType == VIEW_TYPE_CAROUSEL) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_carousel, parent, false);
            return new CarouselViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
            return new HeaderViewHolder(view);
        } 
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Titles and cards are bound by holder type; the bottom bar needs no binding because its
        // padding is set once in its constructor.
        int viewType = getItemViewType(position);

        if (holder instanceof CategoryTitleViewHolder) {
            String title = (String) items.get(position);
            ((CategoryTitleViewHolder) holder).bind(title);
        } else if (holder instanceof ForumCardViewHolder) {
            ForumCardData card = (ForumCardData) items.get(position);
            ((ForumCardViewHolder) holder).bind(card);
        } else if (viewType == VIEW_TYPE_SYSTEM_BAR_BOTTOM) {

        } else if (viewType == VIEW_TYPE_CAROUSEL) {
            // The carousel and header branches also check the holder class before casting, in case
            // the type and holder disagree.
            if (holder instanceof CarouselViewHolder) {
                ((CarouselViewHolder) holder).bind();
            }
        } else if (viewType == VIEW_TYPE_HEADER) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).bind();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Auto-scroll runs only while the carousel row is on screen.
        if (holder instanceof CarouselViewHolder) {
            ((CarouselViewHolder) holder).startAutoScroll();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stopping before super removes pending handler and frame callbacks as soon as the row
        // leaves the window.
        if (holder instanceof CarouselViewHolder) {
            ((CarouselViewHolder) holder).stopAutoScroll();
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Also stops on recycle, since a recycled holder may be reused far from where it was
        // detached.
        if (holder instanceof CarouselViewHolder) {
            ((CarouselViewHolder) holder).stopAutoScroll();
        }
        super.onViewRecycled(holder);
    }

    class CategoryTitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        CategoryTitleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvCategoryTitle);
        }

        void bind(String categoryTitle) {
            title.setText(categoryTitle);
        }
    }

    class ForumCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * A single layout serves both normal forums (stats row, icons, image background) and link
         * forums (title, description, arrow); bind toggles which group is visible.
         */
        TextView forumTitle, discussionCount, messageCount, linkForumTitle, forumDescription;
        CardView cardView, prefix1, prefix2;
        ImageView tvDiscussionImg, tvMessageImg, linkArrow;
        LinearLayout cardBg, forumStatsContainer, linkForumContainer;

        ForumCardViewHolder(View itemView) {
            super(itemView);
            forumTitle = itemView.findViewById(R.id.tvForumTitle);
            linkForumTitle = itemView.findViewById(R.id.tvLinkForumTitle);
            forumDescription = itemView.findViewById(R.id.tvForumDescription);
            discussionCount = itemView.findViewById(R.id.tvDiscussionCount);
            messageCount = itemView.findViewById(R.id.tvMessageCount);
            cardView = itemView.findViewById(R.id.card);
            tvDiscussionImg = itemView.findViewById(R.id.tvDiscussionImg);
            tvMessageImg = itemView.findViewById(R.id.tvMessageImg);
            linkArrow = itemView.findViewById(R.id.ivLinkArrow);
            prefix1 = itemView.findViewById(R.id.prefix1);
            prefix2 = itemView.findViewById(R.id.prefix2);
            cardBg = itemView.findViewById(R.id.cardBg);
            forumStatsContainer = itemView.findViewById(R.id.forumStatsContainer);
            linkForumContainer = itemView.findViewById(R.id.linkForumContainer);

            // Set once per holder and resolves the card at click time, so it follows rebinding
            // without being reset in bind.
            itemView.setOnClickListener(v -> {
                // NO_POSITION is returned while the adapter is mid-update; the click is then
                // ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Object item = items.get(position);
                    if (item instanceof ForumCardData) {
                        ForumCardData card = (ForumCardData) item;
                        // Cards whose node id is missing from the shared node map do nothing on
                        // click.
                        Node node = MainActivity.sNodeMap.get(card.nodeId);
                        if (node != null) {
                            if ("Forum".equals(node.node_type_id)) {
                                // Forum nodes open ForumDetailActivity with an API address for
                                // this node that asks for its threads.
                                String url = "https://www.board.example/api/forums/" + card.nodeId
                                        + "/?with_threads=true";
                                Intent intent = new Intent(context, ForumDetailActivity.class);
                                intent.putExtra("forum_url", url);
                                context.startActivity(intent);
                            } else if ("Category".equals(node.node_type_id)) {
                                Intent intent = new Intent(context, CategoryListActivity.class);
                                intent.putExtra("category_id", card.nodeId);
                                context.startActivity(intent);
                            } else if ("LinkForum".equals(node.node_type_id)) {
                                // Link forums prefer the card's target URL and fall back to the
                                // node's view URL.
                                openLinkForum(card.targetUrl, node.view_url);
                            }
                        }
                    }
                }
            });
        }

        /**
         * 绑定板块卡片数据。
         */
        void bind(ForumCardData card) {
            // Chrome is applied before branching so both card kinds get the current theme colours
            // and icons.
            forumTitle.setText(card.forumTitle);
            applyCardChrome();
            cardBg.setTag(null); // an image still loading for the card's earlier forum must not paint it

            // Link forums skip image loading entirely, leaving the tag null so no earlier request
            // can paint this card.
            if (card.isLinkForum) {
                bindLinkForum(card);
                return;
            }

            bindForum(card);
        }

        /**
         * 绑定普通板块卡片。
         */
        private void bindForum(ForumCardData card) {
            // Every visibility is set explicitly because a recycled holder may have last shown a
            // link forum.
            linkForumContainer.setVisibility(View.GONE);
            forumStatsContainer.setVisibility(View.VISIBLE);
            forumTitle.setVisibility(View.VISIBLE);
            linkForumTitle.setVisibility(View.GONE);

            // Counts go through formatCount, so 12345 shows as "12K".
            discussionCount.setText(formatCount(card.discussionCountSum));
            messageCount.setText(formatCount(card.messageCountSum));
            // Cleared to transparent first so a previous forum's picture does not show while this
            // one loads.
            cardBg.setBackground(new ColorDrawable(Color.parseColor("#00ffffff")));

            // Spaces become %20 in both the CDN address and the cache file name. For example,
            // "Help Desk" gives the cache file "Help%20Desk.png", or "Help%20Desk_dark.png" at
            // night.
            String forumName = card.forumTitle.replace(" ", "%20");
            String imageUrl = "https://static.cdn.example/Board_CDN/styles/board_new_img/" + forumName + ".png";

            File cacheDir = context.getCacheDir();
            File cacheFile;
            // Night mode uses a separate file because the saved bitmap is the colour-filtered one;
            // day and night versions never overwrite each other.
            if (context instanceof MainActivity && MainActivity.isNightMode) {
                cacheFile = new File(cacheDir, forumName + "_dark.png");
            } else {
                cacheFile = new File(cacheDir, forumName + ".png");
            }

            // The tag is the file this bind expects; loadBitmapFromCdn compares against it before
            // painting.
            cardBg.setTag(cacheFile);
            // Once a cached file exists it is used as is and the CDN is not asked again.
            if (cacheFile.exists()) {
                loadBitmapFromFile(cacheFile);
            } else {
                loadBitmapFromCdn(imageUrl, cacheFile);
            }
        }

        /**
         * 绑定链接板块卡片。
         */
        private void bindLinkForum(ForumCardData card) {
            forumStatsContainer.setVisibility(View.GONE);
            linkForumContainer.setVisibility(View.VISIBLE);
            forumTitle.setVisibility(View.GONE);
            linkForumTitle.setVisibility(View.VISIBLE);
            linkForumTitle.setText(card.forumTitle);
            // A null description is treated as empty, and a blank one hides the description view.
            String description = card.forumDescription == null ? "" : card.forumDescription;
            forumDescription.setText(description);
            forumDescription.setVisibility(description.trim().isEmpty() ? View.GONE : View.VISIBLE);
            // Link forums have no picture, so the background is only cleared.
            cardBg.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * 应用统一卡片配色，普通板块和链接板块外观一致。
         */
        private void applyCardChrome() {
            // Writes the shared static colours, then uses them for the card and prefix backgrounds
            // below.
            if (MainActivity.isNightMode) {
                DialogBg = 0xFF1C1C1C;
                PrefixBg = 0xFF2C2C2C;
                tvDiscussionImg.setImageResource(R.drawable.discuss_dark);
                tvMessageImg.setImageResource(R.drawable.reply_dark);
                linkArrow.setImageResource(R.drawable.arrow_dark);
            } else {
                DialogBg = 0xffffffff;
                PrefixBg = 0xFFF2F2F2;
                tvDiscussionImg.setImageResource(R.drawable.discuss);
                tvMessageImg.setImageResource(R.drawable.reply);
                linkArrow.setImageResource(R.drawable.arrow);
            }

            // The outline provider below reads the static CardRadius each time an outline is
            // computed, not the value captured here.
            CardRadius = MainActivity.dpToPx(context, 16);
            cardView.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
            // The outline shapes the card's shadow and clipping to the same radius as its drawn
            // background.
            cardView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), CardRadius);
                }
            });

            // Both prefix chips use a fixed 18dp radius with the shared prefix colour.
            float prefixRadius = MainActivity.dpToPx(context, 18);
            prefix1.setBackground(new SmoothRoundRectDrawable(PrefixBg, prefixRadius));
            prefix2.setBackground(new SmoothRoundRectDrawable(PrefixBg, prefixRadius));
        }

        /**
         * 打开链接板块目标地址，目标地址为空时回退到 viewUrl。
         */
        private void openLinkForum(String targetUrl, String viewUrl) {
            // Blank counts as missing, so "   " falls back to viewUrl just like null.
            String finalUrl = targetUrl;
            if (finalUrl == null || finalUrl.trim().isEmpty()) {
                finalUrl = viewUrl;
            }

            if (finalUrl == null || finalUrl.trim().isEmpty()) {
                return;
            }

            // The same routing as carousel links applies: site pages open in-app, other addresses
            // in the matching browser activity.
            openCarouselLink(finalUrl);
        }

        private void loadBitmapFromFile(File cacheFile) {
            // decodeFile returns null for a missing or unreadable file; the background then stays
            // transparent.
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap == null) {
                Log.d("loadLocalFile", "failed: " + cacheFile.getAbsolutePath());
                return;
            }

            Log.d("loadLocalFile", "loaded: " + cacheFile.getAbsolutePath());
            android.graphics.drawable.Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            cardBg.setBackground(drawable);
        }

        private void loadBitmapFromCdn(String imageUrl, final File cacheFile) {
            Log.d("loadOnlineFile", "bind: " + cacheFile.getAbsolutePath());
            // Waits for the next layout pass so the card's width and height are known before
            // building a bitmap of that size.
            cardBg.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the load starts only a single time per bind.
                    cardBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int containerWidth = cardBg.getWidth();
                    final int containerHeight = cardBg.getHeight();
                    Glide.with(context)
                            .asBitmap()
                            .load(imageUrl)
                            .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    // The picture is drawn into a bitmap exactly the size of the
                                    // card, so it can be set as the background without further
                                    // stretching.
                                    Bitmap processedBitmap = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(processedBitmap);
                                    // Example: a 300x100 container and a 200x200 source give scale
                                    // = 120 * 1.3 / 200 = 0.78, so the drawn size is 156x156. At
                                    // density 3 (10dp = 30px), left = 300 - 156 - 30 = 114 and top
                                    // = 30. The part below y = 100 falls outside the bitmap and is
                                    // cut off.
                                    float scale = (float) ((containerHeight + 20) * 1.3 / resource.getHeight());
                                    int newWidth = (int) (resource.getWidth() * scale);
                                    int newHeight = (int) (resource.getHeight() * scale);
                                    int left = (int) (containerWidth - newWidth - MainActivity.dpToPx(context, 10));
                                    int top = (int) MainActivity.dpToPx(context, 10);
                                    Rect srcRect = new Rect(0, 0, resource.getWidth(), resource.getHeight());
                                    Rect dstRect = new Rect(left, top, left + newWidth, top + newHeight);
                                    canvas.drawBitmap(resource, srcRect, dstRect, null);

                                    // This condition matches the one that chose the "_dark" cache
                                    // file, so the filtered bitmap is saved under the night name.
                                    if (context instanceof MainActivity && MainActivity.isNightMode) {
                                        Paint paint = new Paint();
                                        ColorMatrix invertColorMatrix = new ColorMatrix(new float[]{
                                                -1, 0, 0, 0, 293.25f,
                                                0, -1, 0, 0, 293.25f,
                                                0, 0, -1, 0, 293.25f,
                                                0, 0, 0, 1, 0
                                        });
                                        ColorMatrix darkBlueColorMatrix = new ColorMatrix(new float[]{
                                                -0.5748f, 1.4304f, 0.1444f, 0, 0,
                                                0.4252f, 0.4304f, 0.1444f, 0, 0,
                                                0.4252f, 1.4304f, -0.8556f, 0, 0,
                                                0, 0, 0, 1, 0,
                                                0, 0, 0, 0, 1
                                        });
                                        ColorMatrix finalColorMatrix = new ColorMatrix();
                                        // setConcat(a, b) stores a multiplied by b, so the
                                        // invertColorMatrix values act on each pixel first and
                                        // darkBlueColorMatrix second.
                                        finalColorMatrix.setConcat(darkBlueColorMatrix, invertColorMatrix);
                                        paint.setColorFilter(new ColorMatrixColorFilter(finalColorMatrix));

                                        // The filter only applies while drawing, so the composed
                                        // bitmap is redrawn through the paint into a new one,
                                        // which then replaces it for display and saving.
                                        Bitmap darkProcessedBitmap = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888);
                                        Canvas darkCanvas = new Canvas(darkProcessedBitmap);
                                        darkCanvas.drawBitmap(processedBitmap, 0, 0, paint);
                                        processedBitmap = darkProcessedBitmap;
                                    }

                                    android.graphics.drawable.Drawable drawable = new BitmapDrawable(context.getResources(), processedBitmap);
                                    // Painted only if the card still expects this file; a recycled
                                    // holder bound to another forum keeps its own background.
                                    if (cacheFile.equals(cardBg.getTag())) cardBg.setBackground(drawable);
                                    // Saved even when not painted, so the next bind of this forum
                                    // reads from disk.
                                    saveBitmapToFile(processedBitmap, cacheFile);
                                }

                                @Override
                                public void onLoadFailed(android.graphics.drawable.Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    // Falls back to a cached file only if one now exists and the
                                    // card still expects it.
                                    if (cacheFile.exists() && cacheFile.equals(cardBg.getTag())) {
                                        loadBitmapFromFile(cacheFile);
                                    }
                                }

                                @Override
                                public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                                }
                            });
                }
            });
        }

        private void saveBitmapToFile(Bitmap bitmap, File file) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closed in finally so the stream is released even when compress fails.
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    class SystemBarBottomViewHolder extends RecyclerView.ViewHolder {
        LinearLayout systemBarsBottom;

        SystemBarBottomViewHolder(View itemView) {
            super(itemView);
            systemBarsBottom = itemView.findViewById(R.id.systemBarsBottom);

            // The main screen uses a fixed 240px top padding; other screens use the navigation bar
            // height plus 10px.
            if (context instanceof MainActivity) {
                systemBarsBottom.setPadding(0, 240, 0, 0);
            } else {
                systemBarsBottom.setPadding(0, MainActivity.navigationBarHeightOrigin + 10, 0, 0);
            }

        }
    }

    class CarouselViewHolder extends RecyclerView.ViewHolder {
        private final androidx.cardview.widget.CardView carouselCard;
        private final RecyclerView carouselRecyclerView;
        private final LinearLayout indicatorContainer;
        private final LinearLayoutManager carouselLayoutManager;
        /**
         * Snaps to one banner per fling, and findSnapView is also used to read the current page.
         */
        private final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        /**
         * Bound to the main looper so autoScrollTask runs on the UI thread and may scroll the
         * view.
         */
        private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
        /**
         * The banner adapter holds this same list object, so applyCarouselItems refills it in
         * place.
         */
        private final List<CarouselItem> carouselItems = new ArrayList<>();
        private final CarouselBannerAdapter carouselBannerAdapter = new CarouselBannerAdapter(carouselItems);
        /**
         * Set whenever the items include an AVIF URL; it gates the per-frame invalidation loop.
         */
        private boolean hasAnimatedAvif = false;
        /**
         * True from the first bind onward, so the network fetch happens once per holder.
         */
        private boolean dataLoaded = false;

        CarouselViewHolder(View itemView) {
            super(itemView);
            carouselCard = itemView.findViewById(R.id.carouselCard);
            carouselRecyclerView = itemView.findViewById(R.id.carouselRecyclerView);
            indicatorContainer = itemView.findViewById(R.id.carouselIndicators);
            carouselLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            // Prefetches up to four banners ahead of the visible one.
            carouselLayoutManager.setInitialPrefetchItemCount(4);
            carouselRecyclerView.setLayoutManager(carouselLayoutManager);
            carouselRecyclerView.setAdapter(carouselBannerAdapter);
            carouselRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Banner size does not depend on content, so item changes need not re-measure the
            // carousel.
            carouselRecyclerView.setHasFixedSize(true);
            pagerSnapHelper.attachToRecyclerView(carouselRecyclerView);

            // Reads the snap position when it runs, so a post that arrives after the user swiped
            // still colours the right page.
            carouselIndicatorRefreshAction = () -> updateIndicators(getCurrentPosition());

            // Dragging stops auto-scroll and idle restarts it. Because autoScrollTask's smooth
            // scroll also ends in idle, the next advance is always five seconds after the carousel
            // settles.
            carouselRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        stopAutoScroll();
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateIndicators(getCurrentPosition());
                        scheduleAutoScroll();
                    }
                }
            });

            // Captured once at construction from MainActivity, not from this adapter's static
            // CardRadius.
            final float cardRadius = MainActivity.CardRadius;
            carouselCard.setClipToOutline(true);
            carouselCard.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    android.graphics.RectF rect = new android.graphics.RectF(0, 0, view.getWidth(), view.getHeight());
                    // setConvexPath is given the smooth rounded path, and setClipToOutline above
                    // clips the banners to it.
                    android.graphics.Path roundPath = RoundPath.getSmoothRoundPath(rect, cardRadius);
                    outline.setConvexPath(roundPath);
                }
            });
        }

        /**
         * 绑定轮播数据。首次绑定时请求远端配置，后续复用已加载的数据。
         */
        void bind() {
            // A rebind after loading only refreshes indicators and restarts scrolling; with no
            // items it does nothing.
            if (dataLoaded) {
                if (!carouselItems.isEmpty()) {
                    updateIndicators(getCurrentPosition());
                    startAutoScroll();
                }
                return;
            }
            // Set before the fetch starts, so a rebind while the request is in flight does not
            // start a second one.
            dataLoaded = true;
            fetchCarouselData();
        }

        /**
         * 启动自动滚动，同时按需启动 AVIF 的逐帧刷新。
         */
        void startAutoScroll() {
            // scheduleAutoScroll already restarts frame invalidation; the second call does the
            // same work again.
            scheduleAutoScroll();
            startFrameInvalidationIfNeeded();
        }

        /**
         * 停止自动滚动，并清理逐帧刷新任务。
         */
        void stopAutoScroll() {
            // Removes only this holder's pending task and frame callback; an in-progress smooth
            // scroll finishes.
            autoScrollHandler.removeCallbacks(autoScrollTask);
            stopFrameInvalidation();
        }

        /**
         * 重新挂载下一次自动滚动。
         */
        private void scheduleAutoScroll() {
            // Clearing first keeps at most one auto-scroll task queued, however often this runs.
            stopAutoScroll();
            // With zero or one banner there is nothing to advance to, so no task is posted.
            if (carouselItems.size() > 1) {
                autoScrollHandler.postDelayed(autoScrollTask, CAROUSEL_AUTO_SCROLL_DELAY_MS);
            }
            startFrameInvalidationIfNeeded();
        }

        /**
         * 执行自动滚动，循环滚到下一项。
         */
        private final Runnable autoScrollTask = new Runnable() {
            @Override
            public void run() {
                if (carouselItems.size() <= 1) {
                    return;
                }
                // Wraps to the start: with 3 banners, position 2 goes to (2 + 1) % 3 = 0.
                int nextPosition = (getCurrentPosition() + 1) % carouselItems.size();
                carouselRecyclerView.smoothScrollToPosition(nextPosition);
                // Queues the next advance now; the idle callback after this scroll replaces it
                // with a fresh five-second delay.
                scheduleAutoScroll();
            }
        };

        private int getCurrentPosition() {
            // Returns the view nearest the snap point; it is null before the first layout, which
            // is read as page 0.
            View snapView = pagerSnapHelper.findSnapView(carouselLayoutManager);
            if (snapView == null) {
                return 0;
            }
            // Guards against a negative position from a view that is not laid out.
            return Math.max(carouselLayoutManager.getPosition(snapView), 0);
        }

        private void fetchCarouselData() {
            // Network work runs on a plain thread; results reach views only through post.
            new java.lang.Thread(() -> {
                // The last saved config is used whenever the request fails, so the carousel still
                // fills offline.
                final String fallbackData = MainActivity.carouselFallbackData;
                HttpURLConnection connection = null;
                String dataValue = fallbackData;
                try {
                    URL url = new URL("https://api.board.example/app-update/index-banner.json");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Five-second limits on both connecting and reading keep a stalled request
                    // from hanging the thread.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    int responseCode = connection.getResponseCode();
                    // Any status other than 200 keeps the fallback data.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder response = new StringBuilder();
                        String inputLine;

                        // readLine drops line breaks, so the body is joined into one line; that
                        // does not change how the JSON parses.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }

                        in.close();
                        inputStream.close();
                        dataValue = response.toString();
                        // An empty 200 body shows a toast and uses the fallback instead.
                        if (dataValue.isEmpty()) {
                            carouselRecyclerView.post(() -> MiuiToastKt.showExtToast("未获取到首页轮播推荐信息", 5000L));
                            dataValue = fallbackData;
                        }
                    } else {
                        // The toast is posted because this thread cannot touch the UI.
                        carouselRecyclerView.post(() -> MiuiToastKt.showExtToast("首页轮播推荐更新失败：" + responseCode, 5000L));
                        Log.e("API_ERROR", "Failed to fetch data. Response Code: " + responseCode);
                    }
                } catch (Exception e) {
                    // On any exception dataValue keeps what it held: the fallback, unless the body
                    // had already been read.
                    Log.e("API_ERROR", "Exception: ", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Whatever was chosen becomes the new fallback, both in memory and in
                // SharedPreferences when those are available.
                MainActivity.carouselFallbackData = dataValue;
                if (MainActivity.carouselFallback != null) {
                    SharedPreferences.Editor editor = MainActivity.carouselFallback.edit();
                    editor.putString("carouselFallbackData", dataValue);
                    editor.apply();
                }

                // If the fresh data yields no banners but differs from the old fallback, the old
                // fallback is parsed instead, so one bad response does not empty the carousel.
                List<CarouselItem> parsedItems = parseCarouselItems(dataValue);
                if (parsedItems.isEmpty() && fallbackData != null && !fallbackData.equals(dataValue)) {
                    parsedItems = parseCarouselItems(fallbackData);
                }
                final List<CarouselItem> finalItems = parsedItems;

                // Items are applied on the UI thread through the carousel view's queue.
                carouselRecyclerView.post(() -> applyCarouselItems(finalItems));
            }).start();
        }

        /**
         * Expects a root object with an "imageData" object whose values each carry "show", "url",
         * "link" and "background". The result is empty for null, blank or malformed JSON.
         */
        private List<CarouselItem> parseCarouselItems(String data) {
            List<CarouselItem> items = new ArrayList<>();
            if (data == null || data.trim().isEmpty()) {
                return items;
            }
            try {
                JSONObject root = new JSONObject(data);
                // A root without an imageData object yields no banners.
                JSONObject imageDataJson = root.optJSONObject("imageData");
                if (imageDataJson == null) {
                    return items;
                }

                JSONArray keys = imageDataJson.names();
                if (keys == null) {
                    return items;
                }

                for (int i = 0; i < keys.length(); i++) {
                    JSONObject imageData = imageDataJson.optJSONObject(keys.optString(i));
                    // Entries without "show": true are skipped; optBoolean reads a missing key as
                    // false.
                    if (imageData == null || !imageData.optBoolean("show")) {
                        continue;
                    }
                    // optString returns an empty string for a missing key, so entries without a
                    // URL are dropped here.
                    String imageUrl = imageData.optString("url");
                    if (imageUrl == null || imageUrl.trim().isEmpty()) {
                        continue;
                    }

                    String linkUrl = imageData.optString("link");
                    String background = imageData.optString("background");
                    // backgroundUrl is "" when the CSS has no url(...); the raw CSS string is kept
                    // too, for colour checks.
                    String backgroundUrl = extractBackgroundUrl(background);
                    items.add(new CarouselItem(imageUrl, linkUrl, background, backgroundUrl));
                }

                // Shuffled on every parse, so banner order differs between launches and fetches.
                Collections.shuffle(items);
            } catch (Exception e) {
                Log.e("CAROUSEL_PARSE", "Failed to parse carousel json", e);
            }
            return items;
        }

        private String extractBackgroundUrl(String backgroundCss) {
            if (backgroundCss == null || backgroundCss.trim().isEmpty()) {
                return "";
            }
            Matcher matcher = CSS_URL_PATTERN.matcher(backgroundCss);
            // Only the first url(...) in the CSS is used.
            if (matcher.find() && matcher.groupCount() >= 2) {
                return matcher.group(2);
            }
            return "";
        }

        private void applyCarouselItems(List<CarouselItem> items) {
            carouselItems.clear();
            // Refilled in place because the banner adapter reads this same list.
            carouselItems.addAll(items);

            carouselBannerAdapter.notifyDataSetChanged();
            // Keeps at least two, and up to every banner, bound off screen, so swiping back does
            // not rebind and reload images.
            carouselRecyclerView.setItemViewCacheSize(Math.max(2, carouselItems.size()));
            // True as soon as one banner URL contains ".avif".
            hasAnimatedAvif = containsAnimatedAvif(carouselItems);
            createIndicators(carouselItems.size());

            // With no banners, auto-scroll stops and the indicators are hidden; createIndicators
            // has already removed them.
            if (carouselItems.isEmpty()) {
                stopAutoScroll();
                indicatorContainer.setVisibility(View.GONE);
                return;
            }

            // Each new set starts at the first banner with its indicator lit.
            carouselRecyclerView.scrollToPosition(0);
            updateIndicators(0);
            preloadCarouselAssets();
            startAutoScroll();
        }

        private boolean containsAnimatedAvif(List<CarouselItem> items) {
            for (CarouselItem item : items) {
                if (isAvifUrl(item.imageUrl)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isAvifUrl(String imageUrl) {
            // Case-insensitive substring test, so "a.AVIF?v=2" counts as AVIF.
            return imageUrl != null && imageUrl.toLowerCase().contains(".avif");
        }

        /**
         * 只有包含 AVIF 且已挂载到窗口时才启动逐帧刷新。
         */
        private void startFrameInvalidationIfNeeded() {
            // Cleared first so repeated starts never stack two frame loops.
            stopFrameInvalidation();
            if (hasAnimatedAvif && carouselRecyclerView.isAttachedToWindow()) {
                // postOnAnimation runs once per display frame; the task re-posts itself to keep
                // going.
                carouselRecyclerView.postOnAnimation(frameInvalidationTask);
            }
        }

        private void stopFrameInvalidation() {
            carouselRecyclerView.removeCallbacks(frameInvalidationTask);
        }

        private final Runnable frameInvalidationTask = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not re-posting once there is no AVIF or the carousel has left
                // the window.
                if (!hasAnimatedAvif || !carouselRecyclerView.isAttachedToWindow()) {
                    return;
                }
                // Forcing a redraw each frame keeps AVIF frames on screen advancing.
                carouselRecyclerView.invalidate();
                carouselRecyclerView.postOnAnimation(this);
            }
        };

        private void preloadCarouselAssets() {
            // Before layout the view reports 0, so the sizes fall back to the same estimates that
            // banner bind uses: screen width minus 20dp, and 190dp.
            int targetWidth = carouselRecyclerView.getWidth();
            int targetHeight = carouselRecyclerView.getHeight();
            if (targetWidth <= 0) {
                targetWidth = context.getResources().getDisplayMetrics().widthPixels - (int) MainActivity.dpToPx(context, 20);
            }
            if (targetHeight <= 0) {
                targetHeight = (int) MainActivity.dpToPx(context, 190);
            }

            for (CarouselItem item : carouselItems) {
                if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                    // DATA caches the fetched source bytes, so the later bind loads, which also
                    // use DATA, can decode from disk whatever size they request.
                    Glide.with(carouselRecyclerView)
                            .load(item.imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .override(targetWidth, targetHeight)
                            .preload();
                }
                if (item.backgroundUrl != null && !item.backgroundUrl.isEmpty()) {
                    Glide.with(carouselRecyclerView)
                            .load(item.backgroundUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .override(targetWidth, targetHeight)
                            .preload();
                }
            }
        }

        /**
         * One dot per banner; with zero or one banner the row is hidden rather than showing a
         * single dot.
         */
        private void createIndicators(int itemCount) {
            indicatorContainer.removeAllViews();
            if (itemCount <= 1) {
                indicatorContainer.setVisibility(View.GONE);
                return;
            }

            indicatorContainer.setVisibility(View.VISIBLE);
            // Each dot is 6dp square with 2dp on both sides, so the row spans itemCount * 10dp.
            int size = (int) MainActivity.dpToPx(context, 6);
            int margin = (int) MainActivity.dpToPx(context, 2);
            for (int i = 0; i < itemCount; i++) {
                View indicator = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(margin, 0, margin, 0);
                indicator.setLayoutParams(params);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(0xFFFFFFFF);
                indicator.setBackground(drawable);
                // Dots start dim; updateIndicators raises the current one.
                indicator.setAlpha(0.3f);

                indicatorContainer.addView(indicator);
            }
        }

        private void updateIndicators(int selectedPosition) {
            // No dots means zero or one banner, so there is nothing to update.
            int childCount = indicatorContainer.getChildCount();
            if (childCount == 0) {
                return;
            }

            // All dots switch together to black on light backgrounds and white otherwise.
            boolean useDarkIndicators = shouldUseDarkIndicators(selectedPosition);

            for (int i = 0; i < childCount; i++) {
                View indicator = indicatorContainer.getChildAt(i);
                Drawable background = indicator.getBackground();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(useDarkIndicators ? 0xFF000000 : 0xFFFFFFFF);
                }
                // The selected dot is 0.9 alpha and the rest 0.3.
                indicator.setAlpha(i == selectedPosition ? 0.9f : 0.3f);
            }
        }

        private boolean shouldUseDarkIndicators(int position) {
            // Out-of-range positions, such as a stale position after the list shrank, keep white
            // dots.
            if (position < 0 || position >= carouselItems.size()) {
                return false;
            }
            CarouselItem item = carouselItems.get(position);
            // A light CSS colour decides at once; otherwise the background image's measured tone
            // is used.
            if (isLightBackgroundCss(item.backgroundCss)) {
                return true;
            }
            if (item.backgroundUrl == null || item.backgroundUrl.trim().isEmpty()) {
                return false;
            }
            // Until the background bitmap has loaded and been measured, the cache has no entry and
            // the dots stay white.
            Boolean cachedTone = carouselBackgroundIndicatorToneCache.get(item.backgroundUrl);
            return cachedTone != null && cachedTone;
        }
    }

    class CarouselBannerAdapter extends RecyclerView.Adapter<CarouselBannerAdapter.CarouselBannerViewHolder> {
        private final List<CarouselItem> data;

        /**
         * Holds a reference to the carousel's list rather than a copy, so its contents change when
         * the list is refilled.
         */
        CarouselBannerAdapter(List<CarouselItem> data) {
            this.data = data;
            // Stable ids let RecyclerView match banners to existing views across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            CarouselItem item = data.get(position);
            // The id is the hash of all three URLs joined by "|", so banners that differ in any of
            // them get different ids.
            String signature = item.imageUrl + "|" + item.backgroundUrl + "|" + item.linkUrl;
            return signature.hashCode();
        }

        @Override
        public CarouselBannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_carousel_banner, parent, false);
            return new CarouselBannerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CarouselBannerViewHolder holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public void onViewRecycled(CarouselBannerViewHolder holder) {
            // Cancels work before super so a recycled view gets no late image.
            holder.onRecycled();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class CarouselBannerViewHolder extends RecyclerView.ViewHolder {
            private final ImageView bannerBackground;
            private final ImageView bannerImage;
            /**
             * Pending executor task for the AVIF path, cancelled on rebind or recycle.
             */
            private Future<?> avifFallbackFuture;
            private CustomTarget<Bitmap> backgroundTarget;
            /**
             * boundImageUrl and bindToken are volatile because the executor thread reads them
             * through isCurrentBinding.
             */
            private volatile String boundImageUrl;
            /**
             * Incremented on every bind; a callback only acts if the token it captured still
             * matches.
             */
            private volatile int bindToken;
            /**
             * Ensures the fallback pipeline starts at most once per bind.
             */
            private volatile boolean avifFallbackStarted;

            CarouselBannerViewHolder(View itemView) {
                super(itemView);
                bannerBackground = itemView.findViewById(R.id.carouselBannerBackground);
                bannerImage = itemView.findViewById(R.id.carouselBannerImage);
            }

            void bind(CarouselItem item) {
                // Previous work is cancelled before anything else, so results from the item this
                // view showed before are dropped.
                clearPendingAvifWork();
                clearPendingBackgroundWork();
                Glide.with(itemView).clear(bannerImage);
                // The old drawable is stopped before it is removed, so an animation does not keep
                // running detached.
                stopImageAnimation(bannerImage.getDrawable());
                bannerImage.setImageDrawable(null);
                boundImageUrl = item.imageUrl;
                // The token is captured into a final local for the callbacks below to compare
                // against later.
                bindToken++;
                final int currentBindToken = bindToken;
                avifFallbackStarted = false;
                final boolean avifLikeUrl = isAvifUrl(item.imageUrl);

                // Reset to no layer; the AVIF path switches to software rendering again when
                // needed.
                bannerImage.setLayerType(View.LAYER_TYPE_NONE, null);
                // With a background image the item view is made transparent so the image shows
                // through.
                if (item.backgroundUrl != null && !item.backgroundUrl.isEmpty()) {
                    itemView.setBackgroundColor(0x00FFFFFF);
                    bannerBackground.setVisibility(View.VISIBLE);
                    final String finalBackgroundUrl = item.backgroundUrl;
                    backgroundTarget = new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            bannerBackground.setImageBitmap(resource);
                            // The tone of every loaded background is cached, keyed by URL, for the
                            // indicator colours.
                            carouselBackgroundIndicatorToneCache.put(finalBackgroundUrl, isBitmapLight(resource));
                            if (carouselIndicatorRefreshAction != null) {
                                // Posted so the indicators pick up the new tone after this
                                // callback returns.
                                itemView.post(carouselIndicatorRefreshAction);
                            }
                        }

                        @Override
                        public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                            // Puts back the placeholder when Glide clears the request, which
                            // releases the loaded bitmap from the view.
                            bannerBackground.setImageDrawable(placeholder);
                        }
                    };
                    Glide.with(itemView)
                            .asBitmap()
                            .load(item.backgroundUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .into(backgroundTarget);
                } else {
                    // No background image gives a plain white item with the background view
                    // hidden.
                    itemView.setBackgroundColor(0xFFFFFFFF);
                    bannerBackground.setVisibility(View.GONE);
                    bannerBackground.setImageDrawable(null);
                }

                // A CSS value of exactly "white" (any case, trimmed) forces white even when a
                // background image is set.
                if (item.backgroundCss != null && "white".equalsIgnoreCase(item.backgroundCss.trim())) {
                    itemView.setBackgroundColor(0xFFFFFFFF);
                }

                // An unmeasured view reports 0, so the same fallback sizes as
                // preloadCarouselAssets are used.
                int targetWidth = bannerImage.getWidth();
                int targetHeight = bannerImage.getHeight();
                if (targetWidth <= 0) {
                    targetWidth = context.getResources().getDisplayMetrics().widthPixels - (int) MainActivity.dpToPx(context, 20);
                }
                if (targetHeight <= 0) {
                    targetHeight = (int) MainActivity.dpToPx(context, 190);
                }

                final String finalImageUrl = item.imageUrl;

                final int finalTargetWidth = targetWidth;
                final int finalTargetHeight = targetHeight;
                // AVIF URLs skip Glide's normal load and go straight to the fallback pipeline,
                // tagged with this reason in the log.
                if (avifLikeUrl) {
                    triggerAvifCompatibilityFallback("avif_native_decoder", finalImageUrl, finalTargetWidth, finalTargetHeight, currentBindToken);
                } else {
                    // Decoded into a software ARGB_8888 bitmap instead of a hardware one.
                    Glide.with(itemView)
                            .load(item.imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .override(targetWidth, targetHeight)
                            .apply(new RequestOptions()
                                    .disallowHardwareConfig()
                                    .format(DecodeFormat.PREFER_ARGB_8888))
                            .into(new DrawableImageViewTarget(bannerImage) {
                                @Override
                                public void onResourceReady(android.graphics.drawable.Drawable resource, com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> transition) {
                                    // Drops the result if this view has been rebound since the
                                    // request started; the image is then left unset.
                                    if (!isCurrentBinding(currentBindToken, finalImageUrl)) {
                                        return;
                                    }
                                    super.onResourceReady(resource, transition);
                                    startImageAnimation(resource);
                                }
                            });
                }
                // Captures this item, so taps open the link of the banner currently bound.
                itemView.setOnClickListener(v -> openCarouselLink(item.linkUrl));
            }

            void onRecycled() {
                clearPendingAvifWork();
                clearPendingBackgroundWork();
                stopImageAnimation(bannerImage.getDrawable());
                Glide.with(itemView).clear(bannerImage);
                Glide.with(itemView).clear(bannerBackground);
                // Nulling the URL makes every later isCurrentBinding check fail, even for a
                // callback holding the current token.
                boundImageUrl = null;
                bannerImage.setImageDrawable(null);
            }

            private void startImageAnimation(android.graphics.drawable.Drawable drawable) {
                if (drawable == null) {
                    return;
                }
                // AVIFDrawable is checked first and gets autoplay before starting.
                if (drawable instanceof AVIFDrawable) {
                    AVIFDrawable avifDrawable = (AVIFDrawable) drawable;
                    avifDrawable.setAutoPlay(true);
                    avifDrawable.start();
                    return;
                }
                if (drawable instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) drawable;
                    // Animated images loop forever instead of stopping after their encoded repeat
                    // count.
                    animatedImageDrawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    animatedImageDrawable.start();
                    return;
                }
                // Other animatable drawables are simply started; static images match none of these
                // branches.
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            }

            private void stopImageAnimation(android.graphics.drawable.Drawable drawable) {
                // A null drawable matches neither check and is ignored.
                if (drawable instanceof AVIFDrawable) {
                    ((AVIFDrawable) drawable).stop();
                    return;
                }
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).stop();
                }
            }

            private void clearPendingAvifWork() {
                if (avifFallbackFuture != null) {
                    // cancel(true) interrupts the worker; a blocked Glide get then fails, is
                    // logged, and returns null.
                    avifFallbackFuture.cancel(true);
                    avifFallbackFuture = null;
                }
            }

            private void clearPendingBackgroundWork() {
                if (backgroundTarget != null) {
                    // Clearing the target cancels a background load still in flight for the
                    // earlier item.
                    Glide.with(itemView).clear(backgroundTarget);
                    backgroundTarget = null;
                }
            }

            private boolean isCurrentBinding(int bindToken, String imageUrl) {
                // Both must match: the token rejects older binds, and the URL check fails once
                // onRecycled has nulled boundImageUrl.
                return imageUrl != null && bindToken == CarouselBannerViewHolder.this.bindToken && imageUrl.equals(boundImageUrl);
            }

            /**
             * 先交给 AVIFDrawable 直接解码；失败时再按代码内的固定顺序尝试兜底格式。
             */
            private void triggerAvifCompatibilityFallback(String reason, String imageUrl, int width, int height, int bindToken) {
                if (imageUrl == null || imageUrl.trim().isEmpty()) {
                    return;
                }
                // A repeat call for the same bind, or a call for a bind that is no longer current,
                // does nothing.
                if (avifFallbackStarted || !isCurrentBinding(bindToken, imageUrl)) {
                    return;
                }
                avifFallbackStarted = true;
                stopImageAnimation(bannerImage.getDrawable());
                // Software layer for the AVIF path; bind resets it to none for other images.
                bannerImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                Log.w("CAROUSEL_AVIF", "Fallback triggered: " + reason + " url=" + imageUrl);
                // The decode runs off the main thread; the future is kept so a rebind can cancel
                // it.
                avifFallbackFuture = AVIF_FALLBACK_EXECUTOR.submit(() -> runFallbackPipeline(imageUrl, width, height, bindToken));
            }

            private void runFallbackPipeline(String imageUrl, int width, int height, int bindToken) {
                // Runs on the executor thread; results are handed back to the UI thread through
                // post.
                AVIFDrawable drawable = decodeAvifDrawable(imageUrl);
                if (drawable != null) {
                    bannerImage.post(() -> {
                        // Checked again on the UI thread, because the view may have been rebound
                        // while decoding.
                        if (!isCurrentBinding(bindToken, imageUrl)) {
                            return;
                        }
                        bannerImage.setImageDrawable(drawable);
                        startImageAnimation(drawable);
                        Log.w("CAROUSEL_AVIF", "Loaded by AVIFDrawable url=" + imageUrl);
                    });
                    return;
                }

                // Built only when direct AVIF decoding fails.
                List<String> fallbackUrls = buildAvifFallbackUrls(imageUrl);
                if (fallbackUrls.isEmpty()) {
                    return;
                }
                // Glide loads into a view must start on the main thread, so the sequence begins
                // from a post.
                bannerImage.post(() -> {
                    if (!isCurrentBinding(bindToken, imageUrl)) {
                        return;
                    }
                    loadFallbackUrlSequentially(fallbackUrls, 0, imageUrl, width, height, bindToken);
                });
            }

            /**
             * Returns null when download or decode fails, which sends runFallbackPipeline to the
             * extension fallbacks.
             */
            private AVIFDrawable decodeAvifDrawable(String imageUrl) {
                File avifFile = downloadToLocalFile(imageUrl);
                if (avifFile == null) {
                    return null;
                }
                try {
                    // Errors are caught as Throwable, so decoder errors as well as exceptions turn
                    // into a null result.
                    return AVIFDrawable.fromFile(avifFile.getAbsolutePath());
                } catch (Throwable t) {
                    Log.e("CAROUSEL_AVIF", "AVIFDrawable decode failed: " + imageUrl, t);
                    return null;
                }
            }

            /**
             * submit plus get blocks the calling thread until Glide has the file, so this is only
             * called on the executor.
             */
            private File downloadToLocalFile(String imageUrl) {
                FutureTarget<File> target = Glide.with(context.getApplicationContext())
                        .asFile()
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .submit();
                try {
                    // The DATA disk cache lets a repeat call for the same URL return without
                    // downloading again.
                    return target.get();
                } catch (Exception e) {
                    Log.e("CAROUSEL_AVIF", "Failed to cache avif file: " + imageUrl, e);
                    return null;
                } finally {
                    // The request is released in finally whether get succeeded or failed.
                    Glide.with(context.getApplicationContext()).clear(target);
                }
            }

            /**
             * Tries one candidate at a time and moves to the next only when a load fails; the
             * first success ends the chain.
             */
            private void loadFallbackUrlSequentially(List<String> fallbackUrls, int index, String sourceAvifUrl, int width, int height, int bindToken) {
                if (index >= fallbackUrls.size()) {
                    return;
                }
                // Stops the chain as soon as the view is rebound or recycled.
                if (!isCurrentBinding(bindToken, sourceAvifUrl)) {
                    return;
                }
                final String candidateUrl = fallbackUrls.get(index);
                // Uses the same size and software ARGB_8888 settings as the normal banner load.
                Glide.with(itemView)
                        .load(candidateUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(width, height)
                        .apply(new RequestOptions()
                                .disallowHardwareConfig()
                                .format(DecodeFormat.PREFER_ARGB_8888))
                        .into(new DrawableImageViewTarget(bannerImage) {
                            @Override
                            public void onResourceReady(android.graphics.drawable.Drawable resource, com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> transition) {
                                // Checked against the original AVIF URL, since that is what
                                // boundImageUrl holds.
                                if (!isCurrentBinding(bindToken, sourceAvifUrl)) {
                                    return;
                                }
                                super.onResourceReady(resource, transition);
                                startImageAnimation(resource);
                                Log.w("CAROUSEL_AVIF", "Loaded fallback format url=" + candidateUrl);
                            }

                            @Override
                            public void onLoadFailed(android.graphics.drawable.Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // Glide refuses to start a load from inside its own callback, so the next one is posted.
                                bannerImage.post(() -> loadFallbackUrlSequentially(fallbackUrls, index + 1, sourceAvifUrl, width, height, bindToken));
                            }
                        });
            }

            /**
             * Example: "img/banner.avif?v=2" splits into base "img/banner" and query "?v=2",
             * giving banner.webp?v=2, banner.png?v=2, banner.jpg?v=2, banner.jpeg?v=2,
             * banner.gif?v=2, and finally "img/banner.avif?v=2&format=webp".
             */
            private List<String> buildAvifFallbackUrls(String avifUrl) {
                List<String> fallbackUrls = new ArrayList<>();
                int queryIndex = avifUrl.indexOf('?');
                String base = queryIndex >= 0 ? avifUrl.substring(0, queryIndex) : avifUrl;
                String query = queryIndex >= 0 ? avifUrl.substring(queryIndex) : "";
                int extIndex = base.lastIndexOf('.');
                // The extension is cut at the last dot of the part before the query; a leading dot
                // at index 0 is kept.
                if (extIndex > 0) {
                    base = base.substring(0, extIndex);
                }

                String[] extensions = new String[]{"webp", "png", "jpg", "jpeg", "gif"};
                for (String ext : extensions) {
                    String candidate = base + "." + ext + query;
                    // Skips a candidate identical to the source URL and any duplicate.
                    if (!avifUrl.equals(candidate) && !fallbackUrls.contains(candidate)) {
                        fallbackUrls.add(candidate);
                    }
                }

                // The last candidate keeps the original URL and asks for WebP through a query
                // parameter, using & or ? as needed.
                String webpByParam = avifUrl + (queryIndex >= 0 ? "&format=webp" : "?format=webp");
                if (!fallbackUrls.contains(webpByParam)) {
                    fallbackUrls.add(webpByParam);
                }
                return fallbackUrls;
            }

            private boolean isAvifUrl(String imageUrl) {
                return imageUrl != null && imageUrl.toLowerCase().contains(".avif");
            }
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, imageView2;
        CardView headerCard;
        HeaderViewHolder(View itemView) {
            super(itemView);
            headerCard = itemView.findViewById(R.id.headerCard);
            imageView = itemView.findViewById(R.id.imageView);
            imageView2 = itemView.findViewById(R.id.imageView2);
        }
        void bind() {
            // Same theme switch as applyCardChrome, including rewriting the shared static colours.
            if (MainActivity.isNightMode) {
                DialogBg = 0xFF1C1C1C;
                PrefixBg = 0xFF2C2C2C;
                imageView.setImageResource(R.drawable.discuss2_dark);
                imageView2.setImageResource(R.drawable.arrow2_dark);
            } else {
                DialogBg = 0xffffffff;
                PrefixBg = 0xFFF2F2F2;
                imageView.setImageResource(R.drawable.discuss2);
                imageView2.setImageResource(R.drawable.arrow2);
            }
            // The outline provider reads the static CardRadius each time it runs, so a later
            // rebind with another value changes the outline too.
            CardRadius = MainActivity.dpToPx(context, 16);
            headerCard.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
            headerCard.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    android.graphics.RectF rect = new android.graphics.RectF(0, 0, view.getWidth(), view.getHeight());
                    android.graphics.Path roundPath = RoundPath.getSmoothRoundPath(rect, CardRadius);
                    outline.setConvexPath(roundPath);
                }
            });
            // The header always opens one fixed thread page in the in-app WebView.
            headerCard.setOnClickListener(v -> openInWebView("https://www.board.example/threads/13984/"));
        }
    }

    private void openCarouselLink(String linkUrl) {
        // Null or blank links are ignored, so a banner without a link does nothing on tap.
        if (linkUrl == null || linkUrl.trim().isEmpty()) {
            return;
        }
        String finalUrl = linkUrl.trim();
        // Pages on the site's own host open in WebViewActivity.
        if (isBoardSiteUrl(finalUrl)) {
            openInWebView(finalUrl);
        } else if (finalUrl.startsWith("https://developer.board.example")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            context.startActivity(intent);
        } else {
            // Every other address opens in ThirdPartWebViewActivity.
            Intent intent = new Intent(context, ThirdPartWebViewActivity.class);
            intent.putExtra("url", finalUrl);
            context.startActivity(intent);
        }
    }

    private boolean isBoardSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A scheme other than http or https is never the site; a missing scheme passes this check.
        if (scheme != null && !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        // The host must equal the site host exactly, ignoring case, so any other subdomain returns
        // false.
        return host != null && "www.board.example".equalsIgnoreCase(host);
    }

    private void openInWebView(String url) {
        // Passes only the URL; WebViewActivity does the loading.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Immutable banner data. backgroundCss is the raw CSS value, and backgroundUrl is the url(...)
     * part of it, or "".
     */
    private static class CarouselItem {
        final String imageUrl;
        final String linkUrl;
        final String backgroundCss;
        final String backgroundUrl;

        CarouselItem(String imageUrl, String linkUrl, String backgroundCss, String backgroundUrl) {
            this.imageUrl = imageUrl;
            this.linkUrl = linkUrl;
            this.backgroundCss = backgroundCss;
            this.backgroundUrl = backgroundUrl;
        }
    }

    /**
     * 判断 CSS 背景色是否为浅色。
     */
    private boolean isLightBackgroundCss(String backgroundCss) {
        if (backgroundCss == null) {
            return false;
        }
        // Trimmed and lowercased, so " #FFFFFF " matches the literal checks below.
        String normalized = backgroundCss.trim().toLowerCase();
        if (normalized.isEmpty()) {
            return false;
        }
        // Common white spellings are accepted without parsing.
        if ("white".equals(normalized)
                || "#fff".equals(normalized)
                || "#ffffff".equals(normalized)) {
            return true;
        }
        // Other hex or rgb-prefixed values go through Color.parseColor; a value it cannot parse
        // counts as not light.
        if (normalized.startsWith("#") || normalized.startsWith("rgb")) {
            try {
                int color = Color.parseColor(normalized);
                return isColorLight(color);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Averages perceived luminance over a grid of about 12 by 12 samples instead of reading every
     * pixel.
     */
    private boolean isBitmapLight(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Example: width 240 gives stepX = 20, sampling x = 10, 30, …, 230, which is 12 columns.
        // Width 5 gives stepX = 1 and samples every column from 0.
        int stepX = Math.max(1, width / 12);
        int stepY = Math.max(1, height / 12);
        long perceivedLuminanceSum = 0;
        int sampleCount = 0;
        for (int y = stepY / 2; y < height; y += stepY) {
            for (int x = stepX / 2; x < width; x += stepX) {
                perceivedLuminanceSum += calculatePerceivedLuminance(bitmap.getPixel(x, y));
                sampleCount++;
            }
        }
        if (sampleCount == 0) {
            return false;
        }
        // An average of 180 or more on the 0–255 scale counts as light.
        return perceivedLuminanceSum / (double) sampleCount >= 180d;
    }

    private boolean isColorLight(int color) {
        // Uses the same 180 threshold as the bitmap check, so CSS colours and images are judged
        // alike.
        return calculatePerceivedLuminance(color) >= 180d;
    }

    private int calculatePerceivedLuminance(int color) {
        // Weighted sum of the colour channels on a 0–255 scale, with alpha ignored. For example,
        // pure red gives 76 (dark) and yellow (255,255,0) gives 225 (light).
        return (int) (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f);
    }

    /**
     * Examples: 999 gives "999", 1500 gives "1.5K", and 12345 gives "12K" because integer division
     * drops the remainder. Negative values are printed unchanged.
     */
    static String formatCount(int count) {
        if (count >= 1000 && count < 10000) {
            return String.format("%.1fK", count / 1000.0f);
        } else if (count >= 10000) {
            return (count / 1000) + "K";
        }
        return String.valueOf(count);
    }

}
