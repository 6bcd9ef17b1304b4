/*
 * Manages native text fields laid over the activity's absolute layout, indexed by slot id. Two
 * parallel lists hold each slot's EditText and its accepted text, and a null accepted text marks a
 * free slot. Creation reserves a slot at once and returns its id, while the view itself is built
 * later on the handler. An attached watcher filters each edit and keeps the accepted text that
 * GetTextInput returns.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for native TextInput.
 */
public class ALNativeEdit {

    public static Handler _Handler = new Handler();
    /**
     * An entry stays null until the posted creation task runs.
     */
    private static List<EditText> _EditTextList = new ArrayList<EditText>();
    private static List<String> _InputTextList = new ArrayList<String>();

    public static EditText GetEditText(int id) {
        // Can return null for a slot whose view is not yet created or has been released.
        return _EditTextList.get(id);
    }

    public static int GetEditeTextCount() {
        return ALNativeEdit._EditTextList.size();
    }

    protected static AbsoluteLayout GetAbsoluteLayout() {
        return ALActivity.GetAbsoluteLayout();
    }

    // Remove native TextInput.
    public static void ReleaseTextInput(int id) {
        final EditText editText = ALNativeEdit._EditTextList.get(id);
        // The slot is freed at once, while removing the view waits for the handler.
        ALNativeEdit._EditTextList.set(id, null);
        ALNativeEdit._InputTextList.set(id, null);
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                GetAbsoluteLayout().removeView(editText);
            }
        });
    }

    // Create native TextInput.
    public static int CreateTextInput(final Activity act, final int left_, final int top_, final int width_, final int height_, String hint, final int color, final int dotsize) {
        int i;
        for (i = 0; i < ALNativeEdit._EditTextList.size(); ++i) {
            // Free slots are found by null text, not by null view, so a slot still waiting for its
            // view is never handed out twice.
            if (ALNativeEdit._InputTextList.get(i) == null) {
                ALNativeEdit._EditTextList.set(i, null);
                ALNativeEdit._InputTextList.set(i, "");
                break;
            }
        }
        // No free slot: append a new one.
        if (i == ALNativeEdit._EditTextList.size()) {
            ALNativeEdit._EditTextList.add(null);
            ALNativeEdit._InputTextList.add("");
            i = ALNativeEdit._EditTextList.size() - 1;
        }
        // The returned id is valid at once, and GetTextInput on it yields "" until the user types.
        final int editIndex = i;

        ALNativeEdit._Handler.post(new Runnable() {
            @Override
            public void run() {
                // A slot released before this ran gets no view.
                if (ALNativeEdit._InputTextList.get(editIndex) == null) {
                    return;
                }
                EditText text = new EditText(act);
                ALNativeEdit._EditTextList.set(editIndex, text);
                text.setText("");
                // dotsize is applied in raw pixels, not in scaled points.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dotsize);
                text.setPadding(0, 0, 0, 0);
                text.setBackgroundColor(Color.WHITE);
                text.bringToFront();
                text.setTextColor(color);
                text.setFocusable(true);
                text.setFocusableInTouchMode(true);
                text.requestFocus();
                // These extras ask the input method not to offer emoji.
                Bundle bundle = text.getInputExtras(true);
                bundle.putBoolean("allowEmoji", false);
                bundle.putBoolean("allowDecoEmoji",false);
                GetAbsoluteLayout().addView(text, new AbsoluteLayout.LayoutParams(width_, height_, left_, top_));
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String str = s.toString();
                        // The setText calls below fire this watcher again, and because the
                        // restored text equals the stored one, that re-entry returns here. An
                        // empty field with empty stored text also returns here, so the later
                        // branches never see an empty string.
                        if (ALNativeEdit._InputTextList.get(editIndex).equals(str)) {
                            return;
                        }
                        char[] chars = str.toCharArray();

                        boolean is4byte = false;
                        for (int i = 0; i < chars.length; i++) {
                            // Flags a UTF-16 high surrogate, the euro sign or the pound sign. For
                            // example, typing "a€" is rejected and the field reverts to "a".
                            if (0xD800 <= chars[i] && chars[i] <= 0xDBFF) {
                                // サロゲートペアの上位文字
                                System.out.printf("code[%c] : %s%n", chars[i], Integer.toHexString(chars[i]));	// 4バイト文字
                                is4byte = true;
                                break;
                            }
                            else if(0x20AC == chars[i]){
                                // ユーロ
                                System.out.printf("code[%c] : %s%n", chars[i], Integer.toHexString(chars[i]));
                                is4byte = true;
                                break;
                            }
                            else if(0x00A3 == chars[i]){
                                // ポンド
                                System.out.printf("code[%c] : %s%n", chars[i], Integer.toHexString(chars[i]));
                                is4byte = true;
                                break;
                            }
                        }

                        // 削除処理
                        if (ALNativeEdit._InputTextList.get(editIndex).length() > str.length()) {
                            ALNativeEdit._InputTextList.set(editIndex, str);
                        }
                        // 4バイトは入力しない
                        else if(is4byte){
                            ALNativeEdit._EditTextList.get(editIndex).setText(ALNativeEdit._InputTextList.get(editIndex));
                            ALNativeEdit._EditTextList.get(editIndex).setSelection(ALNativeEdit._InputTextList.get(editIndex).length());
                        }
                        // 入力完了処理
                        else if (str.charAt(str.length() - 1) == '\n') {
                            ALNativeEdit._EditTextList.get(editIndex).setText(ALNativeEdit._InputTextList.get(editIndex));
                            ALNativeEdit._EditTextList.get(editIndex).setSelection(ALNativeEdit._InputTextList.get(editIndex).length());

                            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ALNativeEdit._EditTextList.get(editIndex).getWindowToken(), 0);
                        } else {
                            // Any other longer text is accepted as the new text.
                            ALNativeEdit._InputTextList.set(editIndex, str);
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                });
            }
        });
        return i;
    }

    // Get text from native TextInput.
    public static String GetTextInput(int id) {
        // Returns "" for a new slot and null for a released one, and an id past the end of the
        // list throws.
        return ALNativeEdit._InputTextList.get(id);
    }
}
