/*
 * Robolectric tests of SettingsActivity's cards: update check, launcher icon theme, app scale,
 * cache clearing, the DoH switch, DNS refresh and two link cards. The class server serves a copy
 * of the folder named by the forum.data system property, so checkUpdate can rewrite the update
 * config before each check without changing the source files. Every test opens Settings through
 * startSettings, which always builds MainActivity first, then clicks cards and checks toasts,
 * dialogs, recorded intents and the AppPrefs preferences.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.elvenia.mobileapp.TestUtil.exitStatus;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    // a copy of the stand-in's data whose update config each update test rewrites
    private static final Path DATA = copyOfData();
    /**
     * The update config lives inside the copy, so rewriting it changes only what the server
     * serves, never the source data.
     */
    private static final Path UPDATE = DATA.resolve("api.forum.example/app-update/index.html");

    @ClassRule
    public static ForumServerRule server = new ForumServerRule(DATA);

    private static Path copyOfData() {
        // If forum.data is not set, Paths.get receives null and class initialization fails.
        Path from = Paths.get(System.getProperty("forum.data"));
        // The copy goes under target relative to the working directory, made absolute so the
        // server resolves it the same way from anywhere.
        Path to = Paths.get("target", "settings-test-data").toAbsolutePath();
        // Files.walk yields the root first and every directory before its contents, so each
        // directory is created before files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Maps each file to the same relative place under the copy; the root itself maps
                // to the copy's root.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    // Replacing existing files resets any config a previous run rewrote.
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
        return to;
    }

    /** Starts the home screen (which reads the installed version, as at app start), then Settings. */
    private static SettingsActivity startSettings() {
        // Only the side effects of starting the home screen matter; its controller is discarded.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Serves an update config with this versionCode and forceUpdate, and taps "check for update". */
    private static SettingsActivity checkUpdate(String versionCode, String forceUpdate) throws Exception {
        // Both regexes replace every match; for example versionCode="1" becomes versionCode="2"
        // and forceUpdate="false" becomes forceUpdate="true".
        String config = new String(Files.readAllBytes(UPDATE), StandardCharsets.UTF_8)
                .replaceAll("versionCode=\"\\d+\"", "versionCode=\"" + versionCode + "\"")
                .replaceAll("forceUpdate=\"\\w+\"", "forceUpdate=\"" + forceUpdate + "\"");
        Files.write(UPDATE, config.getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = startSettings();
        TextView label = settings.findViewById(R.id.checkUpdate);
        label.performClick();
        // The label changes to its checking text right away on click, before any answer has
        // arrived.
        assertEquals("正在检查更新...", label.getText().toString());
        // The check has finished once the label shows anything other than the checking text.
        waitFor(() -> !label.getText().toString().equals("正在检查更新..."));
        return settings;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionOffersItsDownloadInTheThirdPartyBrowser() throws Exception {
        // The installed versionCode is 1, as the same-version case below shows, so a served 2
        // counts as newer.
        SettingsActivity settings = checkUpdate("2", "false");
        assertEquals("发现新版本", text(settings.getWindow().getDecorView(), R.id.checkUpdate));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertEquals("发现新版本", text(content, R.id.dialog_title));
        // The message shows the version name and code from the served config.
        assertEquals("1.1.0(2)", text(content, R.id.dialog_message));
        assertEquals("Fixed some bugs\nAdded the download manager", text(content, R.id.update_log));
        // Cancel stays visible when the update is not forced.
        assertEquals(View.VISIBLE, content.findViewById(R.id.dialog_negative_button).getVisibility());
        // The download button opens the APK link in ThirdPartWebViewActivity and closes the
        // dialog.
        content.findViewById(R.id.dialog_positive_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ThirdPartWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.board.example/files/app-2.apk", intent.getStringExtra("url"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHasNoCancelAndSameVersionIsUpToDate() throws Exception {
        checkUpdate("2", "true");
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.GONE, content.findViewById(R.id.dialog_negative_button).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.dialog_positive_button).getVisibility());

        // Clearing the recorded dialogs makes the null check below prove that the second check
        // showed no dialog.
        ShadowDialog.reset();
        // A served 1 equals the installed version, so the label reports it is up to date and no
        // dialog is shown.
        SettingsActivity settings = checkUpdate("1", "false");
        assertEquals("已经是最新版本", text(settings.getWindow().getDecorView(), R.id.checkUpdate));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Opens the icon theme dialog and taps one of its options. */
    private static void chooseIconTheme(SettingsActivity settings, int option) {
        settings.findViewById(R.id.card6).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    @Test
    public void iconThemeDialogSwitchesTheLauncherAlias() {
        SettingsActivity settings = startSettings();
        PackageManager pm = settings.getPackageManager();
        // Two launcher aliases of MainActivity; each theme enables one and disables the other.
        ComponentName def = new ComponentName(settings, "com.elvenia.mobileapp.MainActivityAliasDefault");
        ComponentName alt = new ComponentName(settings, "com.elvenia.mobileapp.MainActivityAliasAlt");
        assertEquals("当前：默认图标", text(settings.getWindow().getDecorView(), R.id.iconThemeSummary));

        // Picking the theme already in use only shows a toast; the dialog stays open, so the test
        // dismisses it before opening it again.
        chooseIconTheme(settings, R.id.icon_theme_default_option);
        assertEquals("已是默认图标主题", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        // Switching disables the default alias and enables the alternate one, so only one launcher
        // entry is active.
        chooseIconTheme(settings, R.id.icon_theme_alt_option);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(def));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alt));
        assertEquals("图标主题已切换，桌面图标可能会延迟刷新", ShadowToast.getTextOfLatestToast());
        assertEquals("当前：主题 B 图标", text(settings.getWindow().getDecorView(), R.id.iconThemeSummary));
        ImageView preview = settings.findViewById(R.id.iconThemePreview);
        // The preview image switches to the alternate launcher icon resource.
        assertEquals(R.mipmap.ic_launcher_alt, shadowOf(preview.getDrawable()).getCreatedFromResId());

        chooseIconTheme(settings, R.id.icon_theme_alt_option);
        assertEquals("已是主题 B 图标", ShadowToast.getTextOfLatestToast());
        // After the already-current toast the same dialog is still open, so its default option can
        // be tapped straight away.
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_theme_default_option).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(def));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alt));
        assertEquals("当前：默认图标", text(settings.getWindow().getDecorView(), R.id.iconThemeSummary));
    }

    @Test
    @SuppressWarnings("removal")
    public void scaleDialogSavesTheScaleAndRestartsTheApp() {
        SettingsActivity settings = startSettings();
        // With no scale saved, the summary reports 90%.
        assertEquals("当前：90%（重启生效）", text(settings.getWindow().getDecorView(), R.id.appScaleSummary));
        settings.findViewById(R.id.card7).performClick();
        View option = ShadowDialog.getLatestDialog().findViewById(R.id.scale_option_80);
        // Choosing 80% ends the process through System.exit, which exitStatus traps; the status
        // must be 0.
        assertEquals(Integer.valueOf(0), exitStatus(option::performClick));
        assertEquals("缩放已切换到 80%，正在重启应用", ShadowToast.getTextOfLatestToast());
        // The scale is saved as the float 0.8 under app_density_scale.
        assertEquals(0.8f, settings.getSharedPreferences("AppPrefs", 0).getFloat("app_density_scale", 0), 0.001f);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        // The restart intent goes through the default alias, which is the launcher component
        // enabled at this point.
        assertEquals("com.elvenia.mobileapp.MainActivityAliasDefault", restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // A freshly built activity applies the saved scale, so its density is the system density
        // times 0.8; for example 2.0 becomes 1.6.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Resources.getSystem().getDisplayMetrics().density * 0.8f,
                reopened.getResources().getDisplayMetrics().density, 0.001f);
        assertEquals("当前：80%（重启生效）", text(reopened.getWindow().getDecorView(), R.id.appScaleSummary));
    }

    @Test
    public void cacheCardDeletesCachedImages() throws Exception {
        SettingsActivity settings = startSettings();
        File cache = settings.getCacheDir();
        File glide = new File(cache, "image_manager_disk_cache");
        glide.mkdirs();
        // Both a lower-case and an upper-case .png must be deleted, along with a file inside the
        // Glide disk cache folder, while a non-image file must stay.
        File[] files = {new File(cache, "a.png"), new File(cache, "B.PNG"), new File(glide, "entry.0"), new File(cache, "keep.json")};
        for (File f : files) {
            Files.write(f.toPath(), new byte[]{1});
        }
        settings.findViewById(R.id.card2).performClick();
        // Deletion is finished once the confirmation toast appears, so the test waits for it.
        waitFor(() -> "Web 资源缓存已清除！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!files[0].exists() && !files[1].exists() && !files[2].exists());
        assertTrue(files[3].exists());
    }

    @Test
    public void switchTurnsOnDohAfterRestart() throws Exception {
        SettingsActivity settings = startSettings();
        ImageView toggle = settings.findViewById(R.id.custom_toggle);
        // The switch starts off, matching a switch2 preference that is unset or false.
        assertEquals(R.drawable.toggle_off_light, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.toggle_on_light, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals("重启 APP 生效", ShadowToast.getTextOfLatestToast());
        // The new state is saved to AppPrefs at once, though it only takes effect after a restart.
        assertTrue(settings.getSharedPreferences("AppPrefs", 0).getBoolean("switch2", false));

        // Running the application's onCreate again stands for a new process start, which reads
        // switch2 and sets the static isDohEnabled flag.
        settings.getApplication().onCreate(); // the process starts again
        assertTrue(MainActivity.isDohEnabled);
    }

    @Test
    @Config(shadows = TestUtil.ShadowCertClearingWebView.class)
    public void dnsShareAndFeedbackCards() {
        SettingsActivity settings = startSettings();
        settings.findViewById(R.id.card1).performClick();
        // Idling runs that posted callback, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("刷新 DNS 指令已发送，请重启App后生效！", ShadowToast.getTextOfLatestToast());

        Map<Integer, String> pages = Map.of(R.id.card4, "https://www.123pan.com/s/share-id.html",
                R.id.card5, "https://api.forum.example/app-update/app-feedback-url.html");
        // Map.of has no fixed order, but each card's intent is read right after its own click, so
        // the order does not matter.
        pages.forEach((card, url) -> {
            settings.findViewById(card).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(ThirdPartWebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("url"));
        });
    }
}
