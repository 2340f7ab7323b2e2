/*
 * Builds the module's settings screen in code, loading ModuleConfig once and editing its fields
 * directly from each control. Every change ends in persist, which hands the whole config to
 * ConfigPublisher to save and, when the LSPosed service is bound, push to the hooks. The service
 * listener is registered before the UI is built, and the status line is refreshed on resume so it
 * reflects whether a binding has arrived. The brightness bar updates its label on every step but
 * publishes only when released.
 */
package com.obdevel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/** Settings screen for the module. */
public final class MainActivity extends Activity {
    private ModuleConfig config;
    private TextView statusView;
    private TextView modeHint;
    private TextView brightnessLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register is guarded, so recreating the activity does not add listeners.
        ConfigPublisher.register();
        // The single config instance is shared by all control callbacks below and published whole
        // each time.
        config = ModuleConfig.load(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(buildContent());
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
    }

    private LinearLayout buildContent() {
        LinearLayout root = vertical();
        root.setPadding(dp(20), dp(16), dp(20), dp(24));

        TextView title = text("Keep-Screen-On", 26, true);
        title.setTextColor(0xFFFFFFFF);
        root.addView(title);

        TextView subtitle = text("保持屏幕常亮 · 亮度手动调节 · 极限实验忽略锁屏与按键", 14, false);
        subtitle.setAlpha(0.75f);
        root.addView(subtitle);
        root.addView(space(12));

        // Tells the user which LSPosed scopes the two hook sides need and that changes save
        // immediately.
        TextView scope = text(
            "先在 LSPosed 中勾选本模块的作用域："
                + "「系统框架」负责常亮、亮度与按键拦截，"
                + "「System UI」负责锁屏拦截，勾选后重启设备生效。"
                + "所有开关与滑条调整会即时保存生效，无需额外保存。",
            14, false);
        scope.setBackgroundColor(0x22FFB74D);
        scope.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.addView(scope);
        root.addView(space(16));

        root.addView(section("基础"));
        // Each switch writes its field and publishes at once; there is no separate save step.
        root.addView(switchRow("启用模块", config.enabled, (button, checked) -> {
            config.enabled = checked;
            persist();
        }));
        root.addView(space(8));

        root.addView(section("工作模式"));
        // The spinner position becomes config.mode directly, so entry order matters: index 1 is
        // what HookConfig treats as extreme.
        root.addView(spinnerRow(
            new String[] { "保持常亮（普通）", "极限实验（忽略锁屏信号与物理按键）" },
            config.mode,
            (parent, view, position, id) -> {
                config.mode = position;
                updateModeHint();
                persist();
            }
        ));
        // Created after the spinner row, so updateModeHint's null check covers a selection
        // callback that arrives before this view exists.
        modeHint = text("", 13, false);
        modeHint.setAlpha(0.76f);
        root.addView(modeHint);
        updateModeHint();
        root.addView(space(8));

        root.addView(section("屏幕亮度"));
        brightnessLabel = text("", 15, true);
        root.addView(brightnessLabel);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(100);
        // Stored values outside 0-100 are clamped for the bar; the progress is set before the
        // listener is attached, so it triggers no callback.
        seekBar.setProgress(Math.max(0, Math.min(100, config.brightnessPercent)));
        seekBar.setContentDescription("屏幕亮度");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Updates the field and label on every step, including steps not made by the user.
                config.brightnessPercent = progress;
                updateBrightnessLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { persist(); }
        });
        root.addView(seekBar);
        updateBrightnessLabel();
        TextView brightnessHint = text(
            "松开滑条后生效：0% 为最暗（屏幕接近全黑），100% 为屏幕最大亮度。"
                + "启用期间会关闭系统自适应亮度并接管亮度，关闭模块后恢复原来的亮度设置。",
            13, false);
        brightnessHint.setAlpha(0.72f);
        root.addView(brightnessHint);
        root.addView(space(8));

        root.addView(section("极限实验选项"));
        root.addView(switchRow("忽略物理按键（电源 / 睡眠键）", config.ignoreKeys, (button, checked) -> {
            config.ignoreKeys = checked;
            persist();
        }));
        root.addView(switchRow("忽略锁屏信号（阻止锁屏界面出现）", config.ignoreLock, (button, checked) -> {
            config.ignoreLock = checked;
            persist();
        }));
        TextView extremeHint = text("以上两项仅在「极限实验」模式下生效。亮屏时按下电源键将被吞掉；为防止卡死在黑屏，熄屏状态下电源键仍可点亮。", 13, false);
        extremeHint.setAlpha(0.72f);
        root.addView(extremeHint);
        root.addView(space(16));

        statusView = text("", 13, false);
        statusView.setAlpha(0.8f);
        root.addView(statusView);
        // Filled here too, then again in each onResume.
        updateStatus();

        TextView note = text(
            "测试顺序：普通模式下调短屏幕超时，确认不会息屏；"
                + "拖动亮度滑条确认亮度随动；再切换到极限实验，按电源键确认屏幕保持"
                + "点亮；最后确认锁屏界面不再弹出。",
            13, false);
        note.setAlpha(0.72f);
        root.addView(note);
        return root;
    }

    private void updateModeHint() {
        if (modeHint == null) return;
        // Mode 1 gets the extreme-mode description, any other value the normal one.
        modeHint.setText(config.mode == ModuleConfig.MODE_EXTREME
            ? "极限实验：拦截所有息屏/锁屏信号，吞掉电源键，并在屏幕意外变暗后自动点亮。可能显著增加耗电。"
            : "普通模式：阻止系统因超时息屏，电源键仍可正常熄屏；亮度由上方滑条手动设定。");
    }

    private void updateBrightnessLabel() {
        if (brightnessLabel == null) return;
        brightnessLabel.setText("屏幕亮度：" + config.brightnessPercent + "%（0% 最暗 · 100% 最大）");
    }

    private void updateStatus() {
        if (statusView == null) return;
        // Checked only when building and on resume, so a connection made while the screen is
        // visible shows after the next resume.
        statusView.setText(ConfigPublisher.isConnected()
            ? "LSPosed 服务已连接，修改即时生效。"
            : "LSPosed 服务未连接：请在 LSPosed 中启用本模块，作用域勾选「系统框架」与「System UI」，然后重启设备。");
    }

    private void persist() {
        ConfigPublisher.publish(this, config);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView section(String value) {
        TextView view = text(value, 18, true);
        view.setTextColor(0xFF4C9AFF);
        view.setPadding(0, dp(8), 0, dp(6));
        return view;
    }

    private TextView text(String value, int textSize, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(textSize);
        // Keeps the current typeface and only adds bold.
        if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private View space(int dp) {
        View view = new View(this);
        // A 1-pixel-wide view used purely for vertical spacing.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return view;
    }

    private LinearLayout switchRow(String label, boolean checked, CompoundButtonChange listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        TextView title = text(label, 15, false);
        // Zero width with weight 1 lets the label fill the row and pushes the checkbox to the end.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(title);
        CheckBox box = new CheckBox(this);
        box.setChecked(checked);
        box.setOnCheckedChangeListener((button, value) -> listener.onChanged(button, value));
        row.addView(box);
        return row;
    }

    private LinearLayout spinnerRow(String[] values, int initialValue, ItemSelected listener) {
        LinearLayout row = vertical();
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_dropdown_item, values));
        // Keeps the index in range, e.g. a stored mode of 5 selects index 1 and -1 selects index
        // 0.
        spinner.setSelection(Math.max(0, Math.min(initialValue, values.length - 1)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        row.addView(spinner);
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 20 at density 2.75 gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Small single-method interfaces let the row builders take lambdas.
     */
    private interface CompoundButtonChange {
        void onChanged(CompoundButton button, boolean checked);
    }

    private interface ItemSelected {
        void onSelected(AdapterView<?> parent, View view, int position, long id);
    }
}
