/*
 * Builds the settings screen as a list of rounded cards. The cards clear WebView and on-disk image
 * caches, open pages in an in-app web view, switch the launcher icon alias, pick a display scale
 * and check a remote endpoint for a newer build. onCreate wires everything once and picks light or
 * dark icons and the shared static dialog background from the current night mode; the dialogs
 * built later read that background and the isNightMode field. The icon theme is read back from the
 * package manager's enabled state of two activity aliases rather than stored, and both scale
 * changes and night-mode changes end in restartApp, which relaunches the app and ends the process.
 * Predictive back gestures are forwarded to a loading animation controller that is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.elvenia.mobileapp;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.BackEventCompat;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvenia.mobileapp.ui.LoadingAnimationController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//noinspection ALL
public class SettingsActivity extends DpiAwareComponentActivity {
	/**
	 * Suffixes appended to the package name to form the two launcher alias component names;
	 * getCurrentIconTheme and switchIconTheme both build their ComponentNames from them.
	 */
	private static final String DEFAULT_ICON_ALIAS = ".MainActivityAliasDefault";
	private static final String ALT_ICON_ALIAS = ".MainActivityAliasAlt";
	/**
	 * Theme keys compared with equals; updateIconThemeStateViews and switchIconTheme treat any
	 * value other than ICON_THEME_ALT as the default theme.
	 */
	private static final String ICON_THEME_DEFAULT = "default";
	private static final String ICON_THEME_ALT = "alt";
	/**
	 * Per-activity controller; the same instance receives the start, progress, cancel and invoke
	 * events of one back gesture, so it can follow that gesture from start to end.
	 */
	private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();

	/**
	 * Static and public, so these radii and DialogBg are shared across the process; onCreate
	 * overwrites CardRadius with 16dp in pixels and sets DialogBg from night mode before any card
	 * or dialog uses them.
	 */
	public static float CardRadius = 50;
	public static float AlartRadius = 60;
	public static int DialogBg = Color.WHITE;
	/**
	 * Set once in onCreate from the application configuration; showUpdateDialog uses it to choose
	 * the divider image.
	 */
	private boolean isNightMode = false;
	/**
	 * Preset percentages offered by the scale dialog; updateAppScaleSummary labels any saved scale
	 * outside this list as custom, e.g. a stored 0.875 rounds to 88 and gets the custom suffix.
	 */
	private static final int[] APP_SCALE_OPTIONS = {80, 85, 90, 95, 100};
	private TextView checkUpdate;
	private ImageView iconThemePreview;
	private TextView iconThemeSummary;
	private TextView appScaleSummary;
	/**
	 * Night-mode bits recorded at the end of onCreate; onConfigurationChanged compares against
	 * them to decide whether to restart.
	 */
	private int currentNightMode;
	/**
	 * Starts false so the toggle is first drawn off, then overwritten from the "switch2"
	 * preference.
	 */
	private boolean isToggleOn = false;

	@SuppressLint({"SetTextI18n", "UseSwitchCompatOrMaterialCode", "ResourceAsColor"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Edge-to-edge lets content draw under the system bars, which is why the insets listener
		// below pads the header and the footer text.
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_settings);
		// Paired with unregisterActivity in onDestroy.
		LoadingAnimationController.registerActivity(this);
		LinearLayout settingsLayout = findViewById(R.id.settings_layout);
		// The whole content root is the view animated during a predictive back gesture; the same
		// root is later handed to onHostDestroy.
		View predictiveBackTarget = findViewById(android.R.id.content);

		LinearLayout systemBars = findViewById(R.id.systemBars);

		ImageView backButton = findViewById(R.id.backButton);
		// Routing the on-screen button through the dispatcher makes it run the same callback as
		// the system back gesture.
		backButton.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackStarted(@NonNull BackEventCompat backEvent) {
				loadingAnimationController.onBackStarted(predictiveBackTarget, backEvent.getTouchX(), backEvent.getTouchY());
			}

			@Override
			public void handleOnBackProgressed(@NonNull BackEventCompat backEvent) {
				loadingAnimationController.onBackProgress(predictiveBackTarget, backEvent.getProgress());
			}

			@Override
			public void handleOnBackCancelled() {
				loadingAnimationController.onBackCancelled(predictiveBackTarget);
			}

			// With a gesture animation underway, the controller finishes it and then the activity
			// closes without a window transition, so the two animations don't stack; a plain back
			// press just calls finish.
			@Override
			public void handleOnBackPressed() {
				if (loadingAnimationController.isPredictiveBackInProgress()) {
					loadingAnimationController.onBackInvoked(predictiveBackTarget, () -> finishWithoutAnimation());
				} else {
					finish();
				}
			}
		});
		ImageView menuButton = findViewById(R.id.menuButton);
		menuButton.setVisibility(View.INVISIBLE);

		ImageView bigLogo = findViewById(R.id.bigLogo);
		ImageView trash = findViewById(R.id.trash);
		ImageView trash2 = findViewById(R.id.trash2);
		ImageView arrow = findViewById(R.id.arrow);
		ImageView arrow2 = findViewById(R.id.arrow2);
		ImageView scaleArrow = findViewById(R.id.scaleArrow);
		iconThemePreview = findViewById(R.id.iconThemePreview);
		iconThemeSummary = findViewById(R.id.iconThemeSummary);
		appScaleSummary = findViewById(R.id.appScaleSummary);
		// Overrides the static default of 50 before any card background below is built from it.
		CardRadius = MainActivity.dpToPx(this, 16);

		TextView node = findViewById(R.id.node);

		// 设置窗口内边距,适配edge2edge
		ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
			// The top system-bar inset pads the header bar and the bottom inset pads the footer
			// text, so both stay clear of the bars; the insets are returned unconsumed.
			systemBars.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			node.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
			return insets;
		});
		// header加轮廓
		View header = findViewById(R.id.header);
		// 设置 Outline
		header.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// The outline is a 1-pixel strip along the bottom edge, e.g. y from 119 to 120 for
				// a 120px-tall header, so a shadow cast from it only shows under the lower edge.
				outline.setRoundRect(0, view.getHeight() - 1, view.getWidth(), view.getHeight(), 0);
			}
		});
		settingsLayout.setBackgroundColor(getColor(R.color.webViewBg));
		// Read from the application context's configuration, whereas onConfigurationChanged later
		// compares against the activity's own configuration.
		int nightMode = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (nightMode) {
			// Dark mode swaps every icon to its _dark variant and darkens DialogBg, which fills
			// the cards below and every dialog.
			case Configuration.UI_MODE_NIGHT_YES:
				isNightMode = true;
				backButton.setImageResource(R.drawable.back_dark);
				menuButton.setImageResource(R.drawable.menu_dark);
				bigLogo.setImageResource(R.drawable.splash_screen_icon_dark);
				trash.setImageResource(R.drawable.trash_dark);
				trash2.setImageResource(R.drawable.trash_dark);
				arrow.setImageResource(R.drawable.arrow_dark);
				arrow2.setImageResource(R.drawable.arrow_dark);
				scaleArrow.setImageResource(R.drawable.arrow_dark);
				DialogBg = 0xff1C1C1C;  // 黑色
				break;
			// Night-no resets the light set too: DialogBg is static and would otherwise carry over
			// from earlier activities in the same process.
			case Configuration.UI_MODE_NIGHT_NO:
			default:
				isNightMode = false;
				backButton.setImageResource(R.drawable.back);
				menuButton.setImageResource(R.drawable.menu);
				bigLogo.setImageResource(R.drawable.splash_screen_icon);
				trash.setImageResource(R.drawable.trash);
				trash2.setImageResource(R.drawable.trash);
				arrow.setImageResource(R.drawable.arrow);
				arrow2.setImageResource(R.drawable.arrow);
				scaleArrow.setImageResource(R.drawable.arrow);
				DialogBg = Color.WHITE;    // 白色
				break;
		}

		LinearLayout banner = findViewById(R.id.banner);
		// The banner and cards take DialogBg as a constructor argument, so they must be created
		// after the night-mode switch has set it.
		banner.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		TextView appVersion = findViewById(R.id.appVersion);
		// Shows the version name followed by the version code in parentheses, e.g. "2.1(45)".
		appVersion.setText("手机客户端\n" + String.format("%s(%d)", MainActivity.AppVersionName, MainActivity.AppVersionCode));

		checkUpdate = findViewById(R.id.checkUpdate);
		checkUpdate.setOnClickListener(v -> {
			// The label doubles as the status field: FetchUpdateInfoTask.onPostExecute replaces
			// this text with the outcome.
			checkUpdate.setText("正在检查更新...");
			// 处理点击事件
			new FetchUpdateInfoTask().execute("https://api.forum.example/app-update/");
		});
/** ************************** Card1 ************************** */
		LinearLayout card1 = findViewById(R.id.card1);
		card1.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		// Each of the two cache cards builds a short-lived WebView on the UI thread for its
		// clearing call.
		card1.setOnClickListener(v -> clearWebViewDnsCache());
/** ************************** Card2 ************************** */
		LinearLayout card2 = findViewById(R.id.card2);
		card2.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		card2.setOnClickListener(v -> clearBrowserCache());
/** ************************** Card3 ************************** */
		LinearLayout card3 = findViewById(R.id.card3);
		// card3 only gets its background here; no click listener is attached.
		card3.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));

/** ************************** Card4 ************************** */
		LinearLayout card4 = findViewById(R.id.card4);
		card4.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		card4.setOnClickListener(v -> {
			// Both link cards open the in-app web view activity with the target in the "url"
			// extra; showUpdateDialog uses the same extra for its download link.
			Intent intent = new Intent(this, ThirdPartWebViewActivity.class);
			String url = "https://www.123pan.com/s/share-id.html";
			intent.putExtra("url", url);
			startActivity(intent);
		});

/** ************************** Card5 ************************** */
		LinearLayout card5 = findViewById(R.id.card5);
		card5.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		card5.setOnClickListener(v -> {
			Intent intent = new Intent(this, ThirdPartWebViewActivity.class);
			String url = "https://api.forum.example/app-update/app-feedback-url.html";
			intent.putExtra("url", url);
			startActivity(intent);
		});

/** ************************** Card6 ************************** */
		LinearLayout card6 = findViewById(R.id.card6);
		card6.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		card6.setOnClickListener(v -> showIconThemeDialog());
		// Runs after card6 is set up so the summary and preview match whichever launcher alias is
		// enabled right now.
		updateIconThemeSummary();

/** ************************** Card7 ************************** */
		LinearLayout card7 = findViewById(R.id.card7);
		card7.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));
		card7.setOnClickListener(v -> showScaleDialog());
		// Reads the stored scale, not anything on this screen, so it reflects a value saved before
		// the last restart.
		updateAppScaleSummary();

		// 实现一个 Switch 开关 , 点击之后就持久化存储开关的状态 , 并且更新iamges
/** ************************** Toggle ************************** */
		ImageView toggle = findViewById(R.id.custom_toggle);
		// 初始化数据
		updateToggleImage(toggle, isToggleOn);

		// 初始化 SharedPreferences
		SharedPreferences preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);

		// 读取开关状态
		isToggleOn = preferences.getBoolean("switch2", false);
		// Draws the stored state; a change only takes effect after a restart, which the toast in
		// the listener tells the user.
		updateToggleImage(toggle, isToggleOn);
		toggle.setOnClickListener(v -> {
				// 切换开关状态
				isToggleOn = !isToggleOn;

				// 提示用户重启应用
				MiuiToastKt.showExtToast("重启 APP 生效", 5000L);

				// 持久化存储开关状态
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("switch2", isToggleOn);
				// apply writes asynchronously, so the value may not be on disk yet when the
				// listener returns.
				editor.apply();

				// 更新 开关 UI 图标
				updateToggleImage(toggle, isToggleOn);
		});

		// 获取SwitchNodes节点信息
		String footerTextFromSp = preferences.getString("footer_text", "获取失败").replace(" ", "");
		node.setAlpha(0.3F);
		// Spaces are stripped from the stored footer text, so "A 1" shows as "A1", followed by the
		// WebView engine label or an empty string; a missing preference shows the fallback text.
		node.setText("节点：" + footerTextFromSp + " | " + checkChromeVersionFromUserAgent());

		// 获取当前的夜间模式配置
		currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller's snapshot of this activity is refreshed both on resume and on pause.
		LoadingAnimationController.updateActivitySnapshot(this);
	}

	@Override
	protected void onPause() {
		// Taken before super.onPause, while the activity is still in its resumed state.
		LoadingAnimationController.updateActivitySnapshot(this);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 检查夜间模式是否发生变化
		int newNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		// Only a change in the night bits restarts the app; other configuration changes delivered
		// here go no further than super.
		if (currentNightMode != newNightMode) {
			currentNightMode = newNightMode;
			// 夜间模式发生变化时重启应用
			restartApp();
		}
	}

	private void restartApp() {
		// 获取当前应用的 Intent
		Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		// 清除任务栈并重新创建
		if (restartIntent != null) {
			// A null launch intent skips both the flag and the start, so the app then only closes.
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// 启动应用并关闭当前 Activity
		if (restartIntent != null) {
			startActivity(restartIntent);
		}

		// 终止当前应用进程
		finishAffinity(); // 关闭所有 Activity
		// finishAffinity closes this task's activities and System.exit ends the process, so the
		// launch intent started just before is what reopens the app with fresh static values and
		// resources.
		System.exit(0);   // 终止应用进程
	}

	@SuppressLint("SetTextI18n")
	private void clearWebViewDnsCache() {
		// 创建WebView实例
		WebView webView = new WebView(this);

		// 重置WebView
		webView.loadUrl("about:blank");
		// Loading about:blank and clearing history affect only this new WebView; the app-wide
		// effect comes from clearCache(true), which also removes the WebView disk cache.
		webView.clearHistory();

		// 清理缓存
		webView.clearCache(true);

		// 清理客户端证书偏好
		WebView.clearClientCertPreferences(() -> runOnUiThread(() -> {
			// 完成后提示
			MiuiToastKt.showExtToast("刷新 DNS 指令已发送，请重启App后生效！", 5000L);
			// The WebView is kept alive until the client certificate preferences are cleared and
			// is destroyed in the same callback that shows the toast.
			webView.destroy();
		}));
	}

	private void clearBrowserCache() {
		// 创建浏览器WebView实例
		WebView webView = new WebView(this);

		// 清理缓存
		webView.clearCache(true);
		// Destroyed right after clearCache, before the file sweep starts on its own thread.
		webView.destroy();

		// 清理 PNG 图片
		new java.lang.Thread(() -> {
			// File deletion runs on a plain background thread so the UI thread isn't blocked; only
			// the final toast is posted back.
			File cacheRoot = getCacheDir();
			if (cacheRoot == null || !cacheRoot.isDirectory()) {
				Log.e("CacheManager", "Invalid cache directory.");
				return;
			}

			int deletedCount = 0;

			// 匹配所有png图片
			File[] imgs = cacheRoot.listFiles();
			// listFiles returns null on an I/O error, and then nothing is deleted and no toast is
			// shown.
			if (imgs == null) return;

			for (File file : imgs) {
				// Only top-level files whose names end in .png, in any case, are removed;
				// subdirectories are not descended into, e.g. cache/a.PNG is deleted but
				// cache/x/b.png stays.
				if (file.isFile() && file.getName().toLowerCase().endsWith(".png")) {
					if (file.delete()) {
						deletedCount++;
					}
				}
			}

			// 清理图片缓存目录
			File imageCacheDir = new File(cacheRoot, "image_manager_disk_cache");
			// Every regular file directly in this subdirectory is deleted whatever its extension,
			// and these also add to deletedCount, so the logged number covers both sweeps.
			if (imageCacheDir.exists()) {
				File[] files = imageCacheDir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && file.delete()) {
							deletedCount++;
						}
					}
				}
			}

			Log.d("CacheManager", "Cleanup finished. Deleted " + deletedCount + " PNG files.");
			// 提示清理结果
			runOnUiThread(() -> MiuiToastKt.showExtToast("Web 资源缓存已清除！", 5000L));
		}).start();
	}

	/**
	 * Fetches the update endpoint body off the UI thread, then onPostExecute on the UI thread
	 * parses it and either updates the checkUpdate label or opens the update dialog. As an inner
	 * class it holds a reference to this activity.
	 */
	class FetchUpdateInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			// Only the first argument is read; the one execute call in this activity passes
			// exactly one URL.
			String urlString = strings[0];
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

				// 读取输入流
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder result = new StringBuilder();
				String line;
				// readLine strips line terminators, so the body becomes one line; that lets the
				// pattern, whose dot doesn't match newlines, match fields that were split across
				// lines.
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				return result.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// A failed request yields null, which onPostExecute shows as a failed check.
			return null;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Log.d("FetchUpdateInfoTask", "result: " + result);
				// 使用正则表达式来捕获字段
				String regex = "\\.app-update-config\\[versionName=\"(.*?)\"]\\[versionCode=\"(.*?)\"]\\[downloadUrl=\"(.*?)\"]\\[updateLog=\"(.*?)\"]\\[forceUpdate=\"(.*?)\"]";
				// The pattern expects .app-update-config followed by versionName, versionCode,
				// downloadUrl, updateLog and forceUpdate attributes in exactly that order; each
				// lazy group stops at the first closing quote and bracket, e.g. [versionCode="46"]
				// gives group 2 = "46".
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(result);
				String versionName;
				int versionCode;
				String downloadUrl;
				String updateLog;
				String forceUpdate;
				// find uses only the first match in the body; later matches are ignored.
				if (matcher.find()) {
					// 提取字段
					versionName = matcher.group(1);
					versionCode = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
					downloadUrl = matcher.group(3);
					updateLog = matcher.group(4);
					forceUpdate = matcher.group(5);

					// Only a strictly higher code counts as new: with an installed code of 45, a
					// remote 46 opens the dialog, while 45 or lower reports the app is up to date.
					if (versionCode > MainActivity.AppVersionCode) {
						runOnUiThread(() -> showUpdateDialog(versionName + "(" + versionCode + ")", downloadUrl, updateLog, forceUpdate));
						checkUpdate.setText("发现新版本");
					} else {
						checkUpdate.setText("已经是最新版本");
					}
				}
			} else {
				checkUpdate.setText("检查更新失败");
			}
		}
	}

	private void showUpdateDialog(String newVersion, String url, String updateLog, String forceUpdate) {
		// 加载布局
		View dialogView = LayoutInflater.from(this).inflate(R.layout.update_dialog_custom, null);
		// 创建AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		// 设置暗淡效果，点击遮罩和返回键都不能关闭弹窗
		AlertDialog dialog = builder.create();
		Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
		dialog.setCanceledOnTouchOutside(false);
		// Outside touches and back are both disabled, so when the cancel button is hidden the
		// dialog can only be left through the download button.
		dialog.setCancelable(false);
		// 去除 AlertDialog 的默认背景
		if (dialog.getWindow() != null) {
			// A transparent window background lets the rounded drawable on the inner layout show
			// its corners.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		FrameLayout dialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
		dialogLayout.setBackground(new SmoothRoundRectDrawable(DialogBg, AlartRadius));

		// 找到布局中的控件
		TextView titleView = dialogView.findViewById(R.id.dialog_title);
		TextView messageView = dialogView.findViewById(R.id.dialog_message);
		TextView logView = dialogView.findViewById(R.id.update_log);
		TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
		TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
		ImageView dialogDivider = dialogView.findViewById(R.id.action_divider_img);

		// Compared with the exact string "true"; any other value, including "TRUE", keeps the
		// cancel button and divider.
		if (forceUpdate.equals("true")) {
			dialogDivider.setVisibility(View.GONE);
			negativeButton.setVisibility(View.GONE);
		}
		if (isNightMode) {
			dialogDivider.setImageResource(R.drawable.divider_dark);
		} else {
			dialogDivider.setImageResource(R.drawable.divider);
		}

		// 设置实际的 版本 和 链接
		titleView.setText("发现新版本");
		messageView.setText(newVersion);
		if (!updateLog.isEmpty()) {
			// The log arrives as one line, so <br> markers become newlines; an empty log leaves
			// the layout's own text in place.
			logView.setText(updateLog.replace("<br>", "\n"));
		}

		// 设置按钮的动作
		positiveButton.setOnClickListener(v -> {
			Intent intent = new Intent(this, ThirdPartWebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			// Opens the download link in the in-app web view, then dismisses the dialog.
			dialog.dismiss();
		});

		negativeButton.setOnClickListener(v -> {
			// 取消操作
			dialog.dismiss();
		});

		// 显示弹窗
		dialog.show();
	}

	private void showIconThemeDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.icon_theme_dialog_custom, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		FrameLayout dialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
		dialogLayout.setBackground(new SmoothRoundRectDrawable(DialogBg, AlartRadius));

		TextView defaultState = dialogView.findViewById(R.id.icon_theme_default_state);
		TextView altState = dialogView.findViewById(R.id.icon_theme_alt_state);
		LinearLayout defaultOption = dialogView.findViewById(R.id.icon_theme_default_option);
		LinearLayout altOption = dialogView.findViewById(R.id.icon_theme_alt_option);
		TextView closeButton = dialogView.findViewById(R.id.dialog_close_button);

		// The check marks reflect the live alias state from the package manager, not a stored
		// preference.
		updateIconThemeStateViews(defaultState, altState, getCurrentIconTheme());

		defaultOption.setOnClickListener(v -> {
			// Re-reads the alias state on each tap, so picking the theme already in use only shows
			// a toast and keeps the dialog open.
			if (ICON_THEME_DEFAULT.equals(getCurrentIconTheme())) {
				MiuiToastKt.showExtToast("已是默认图标主题", 3000L);
				return;
			}
			// On failure the dialog stays open; switchIconTheme has already shown the error toast.
			if (switchIconTheme(ICON_THEME_DEFAULT)) {
				updateIconThemeStateViews(defaultState, altState, ICON_THEME_DEFAULT);
				updateIconThemeSummary();
				dialog.dismiss();
			}
		});

		altOption.setOnClickListener(v -> {
			if (ICON_THEME_ALT.equals(getCurrentIconTheme())) {
				MiuiToastKt.showExtToast("已是主题 B 图标", 3000L);
				return;
			}
			if (switchIconTheme(ICON_THEME_ALT)) {
				updateIconThemeStateViews(defaultState, altState, ICON_THEME_ALT);
				updateIconThemeSummary();
				dialog.dismiss();
			}
		});

		closeButton.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	private void showScaleDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.scale_dialog_custom, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		FrameLayout dialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
		dialogLayout.setBackground(new SmoothRoundRectDrawable(DialogBg, AlartRadius));

		TextView state80 = dialogView.findViewById(R.id.scale_state_80);
		TextView state85 = dialogView.findViewById(R.id.scale_state_85);
		TextView state90 = dialogView.findViewById(R.id.scale_state_90);
		TextView state95 = dialogView.findViewById(R.id.scale_state_95);
		TextView state100 = dialogView.findViewById(R.id.scale_state_100);
		TextView closeButton = dialogView.findViewById(R.id.dialog_close_button);

		// The stored scale factor is rounded to a whole percent, e.g. 0.9 becomes 90, so it can
		// match a preset row; a custom value marks no row.
		int currentPercent = Math.round(AppDpiScaler.getDensityScale(this) * 100);
		updateScaleStateViews(state80, state85, state90, state95, state100, currentPercent);

		// Each row passes its own percent; the dialog is handed over so it can be dismissed before
		// the restart.
		dialogView.findViewById(R.id.scale_option_80).setOnClickListener(v -> applyScaleAndRestart(dialog, 80));
		dialogView.findViewById(R.id.scale_option_85).setOnClickListener(v -> applyScaleAndRestart(dialog, 85));
		dialogView.findViewById(R.id.scale_option_90).setOnClickListener(v -> applyScaleAndRestart(dialog, 90));
		dialogView.findViewById(R.id.scale_option_95).setOnClickListener(v -> applyScaleAndRestart(dialog, 95));
		dialogView.findViewById(R.id.scale_option_100).setOnClickListener(v -> applyScaleAndRestart(dialog, 100));

		closeButton.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	private void updateScaleStateViews(
			TextView state80,
			TextView state85,
			TextView state90,
			TextView state95,
			TextView state100,
			int currentScalePercent
	) {
		// When the percent is a preset, exactly one row gets the marker string and the others get
		// a single space.
		state80.setText(currentScalePercent == 80 ? "\udb80\udc08" : " ");
		state85.setText(currentScalePercent == 85 ? "\udb80\udc08" : " ");
		state90.setText(currentScalePercent == 90 ? "\udb80\udc08" : " ");
		state95.setText(currentScalePercent == 95 ? "\udb80\udc08" : " ");
		state100.setText(currentScalePercent == 100 ? "\udb80\udc08" : " ");
	}

	@SuppressLint("SetTextI18n")
	private void applyScaleAndRestart(AlertDialog dialog, int percent) {
		// Recomputed on each tap so choosing the current scale only shows a toast and skips the
		// restart.
		int currentPercent = Math.round(AppDpiScaler.getDensityScale(this) * 100);
		if (currentPercent == percent) {
			MiuiToastKt.showExtToast("已是 " + percent + "% 缩放", 3000L);
			return;
		}

		// Saved as a fraction, e.g. 85 becomes 0.85F; a failed save returns before the restart and
		// leaves the dialog open.
		boolean saved = AppDpiScaler.saveDensityScale(this, percent / 100F);
		if (!saved) {
			MiuiToastKt.showExtToast("缩放保存失败，请重试", 4000L);
			return;
		}

		updateAppScaleSummary();
		dialog.dismiss();
		MiuiToastKt.showExtToast("缩放已切换到 " + percent + "%，正在重启应用", 4000L);
		// The summary update and dismiss run first, because restartApp ends the process.
		restartApp();
	}

	private void updateAppScaleSummary() {
		// Returns quietly if the summary view isn't bound.
		if (appScaleSummary == null) {
			return;
		}

		int currentPercent = Math.round(AppDpiScaler.getDensityScale(this) * 100);
		boolean inPresetOptions = false;
		for (int option : APP_SCALE_OPTIONS) {
			if (option == currentPercent) {
				inPresetOptions = true;
				break;
			}
		}
		String suffix = inPresetOptions ? "（重启生效）" : "（自定义，重启生效）";
		appScaleSummary.setText("当前：" + currentPercent + "%" + suffix);
	}

	private void updateIconThemeStateViews(TextView defaultState, TextView altState, String theme) {
		if (ICON_THEME_ALT.equals(theme)) {
			defaultState.setText(" ");
			altState.setText("\udb80\udc08");
		} else {
			defaultState.setText("\udb80\udc08");
			altState.setText(" ");
		}
	}

	private void updateIconThemeSummary() {
		if (iconThemeSummary == null) {
			return;
		}
		String currentTheme = getCurrentIconTheme();
		iconThemeSummary.setText(ICON_THEME_ALT.equals(currentTheme)
				? "当前：主题 B 图标"
				: "当前：默认图标");
		if (iconThemePreview != null) {
			iconThemePreview.setImageResource(ICON_THEME_ALT.equals(currentTheme)
					? R.mipmap.ic_launcher_alt
					: R.mipmap.ic_launcher);
		}
	}

	private String getCurrentIconTheme() {
		PackageManager pm = getPackageManager();
		ComponentName defaultAlias = new ComponentName(this, getPackageName() + DEFAULT_ICON_ALIAS);
		ComponentName altAlias = new ComponentName(this, getPackageName() + ALT_ICON_ALIAS);
		boolean defaultEnabled = isAliasEnabled(pm, defaultAlias);
		boolean altEnabled = isAliasEnabled(pm, altAlias);
		// Alt is reported only when the alt alias is on and the default alias is off; both on,
		// both off, or only the default on all count as the default theme.
		if (altEnabled && !defaultEnabled) {
			return ICON_THEME_ALT;
		}
		return ICON_THEME_DEFAULT;
	}

	private boolean isAliasEnabled(PackageManager pm, ComponentName aliasComponent) {
		int state = pm.getComponentEnabledSetting(aliasComponent);
		// An explicit enabled or disabled setting decides the result; any other state falls back
		// to the manifest's enabled flag, read with MATCH_DISABLED_COMPONENTS so a disabled alias
		// is still found.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			return true;
		}
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			return false;
		}
		try {
			ActivityInfo info = pm.getActivityInfo(
					aliasComponent,
					PackageManager.MATCH_DISABLED_COMPONENTS
			);
			return info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			// An alias missing from the package counts as disabled.
			Log.e("IconTheme", "Alias component not found: " + aliasComponent, e);
			return false;
		}
	}

	private boolean switchIconTheme(String targetTheme) {
		PackageManager pm = getPackageManager();
		ComponentName defaultAlias = new ComponentName(this, getPackageName() + DEFAULT_ICON_ALIAS);
		ComponentName altAlias = new ComponentName(this, getPackageName() + ALT_ICON_ALIAS);

		try {
			// Both aliases must exist before either is changed, so a missing one can't leave the
			// app with the other disabled.
			pm.getActivityInfo(defaultAlias, PackageManager.MATCH_DISABLED_COMPONENTS);
			pm.getActivityInfo(altAlias, PackageManager.MATCH_DISABLED_COMPONENTS);
		} catch (PackageManager.NameNotFoundException e) {
			MiuiToastKt.showExtToast("图标主题组件不存在，请检查 Manifest", 5000L);
			Log.e("IconTheme", "Alias check failed", e);
			return false;
		}

		try {
			// The alias being turned off is changed before the one being turned on, so between the
			// two calls neither is enabled; DONT_KILL_APP keeps this process running through both
			// changes.
			if (ICON_THEME_ALT.equals(targetTheme)) {
				pm.setComponentEnabledSetting(
						defaultAlias,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP
				);
				pm.setComponentEnabledSetting(
						altAlias,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP
				);
			} else {
				pm.setComponentEnabledSetting(
						altAlias,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP
				);
				pm.setComponentEnabledSetting(
						defaultAlias,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP
				);
			}

			MiuiToastKt.showExtToast("图标主题已切换，桌面图标可能会延迟刷新", 5000L);
			return true;
		} catch (Exception e) {
			MiuiToastKt.showExtToast("图标主题切换失败：" + e.getMessage(), 5000L);
			Log.e("IconTheme", "Switch icon theme failed", e);
			return false;
		}
	}

	// 更新 switch 开关
	private void updateToggleImage(ImageView toggle, boolean isOn) {
		// This local shadows the isNightMode field and is recomputed from the activity's
		// configuration on every call.
		boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		if (isNightMode) {
			// 暗黑模式图片
			toggle.setImageResource(isOn ? R.drawable.toggle_on_dark : R.drawable.toggle_off_dark);
		} else {
			// 亮色模式图片
			toggle.setImageResource(isOn ? R.drawable.toggle_on_light : R.drawable.toggle_off_light);
		}
	}

	private String checkChromeVersionFromUserAgent() {
		// 提供局部 WebView 上下文，用于获取 WebSettings
		WebView webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		// 获取 User-Agent 字符串
		String userAgentString = settings.getUserAgentString();
		webView.destroy();
		// 检查是否包含 "Chrome/"
		String[] parts = userAgentString.split(" ");
		for (String part : parts) {
			if (part.contains("Chrome/")) {
				// 获取 "Chrome/" 后面的版本号部分
				String[] chromeInfo = part.split("/");
				int version = Integer.parseInt(chromeInfo[1].split("\\.")[0]);
				return "内核：Chrome-" + version;
			}
		}
		return "";  // Chrome version not found
	}

	@Override
	protected void onDestroy() {
		// The controller is notified before unregistering, while the content view still exists.
		loadingAnimationController.onHostDestroy(findViewById(android.R.id.content));
		LoadingAnimationController.unregisterActivity(this);
		super.onDestroy();
	}

	private void finishWithoutAnimation() {
		finish();
		// Called right after finish to suppress the exit transition, since the back gesture
		// animation has already moved the screen out.
		overridePendingTransition(0, 0);
	}

}
