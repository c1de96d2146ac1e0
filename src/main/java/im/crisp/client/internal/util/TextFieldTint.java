/*
 * Recolors the text cursor and selection handles of text inputs. On Android Q and newer, both
 * methods use the public TextView and TextInputLayout APIs. On older versions they write private
 * TextView and editor fields through reflection. Any failure there is caught, so tinting is
 * best-effort and the view keeps its default look. setCursorColor logs such failures, while
 * setSelectHandleColor ignores them.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.drawable.ColorUtils;

import java.lang.reflect.Field;

public final class TextFieldTint {

    @SuppressLint("DiscouragedPrivateApi")
    public static void setCursorColor(@NonNull TextInputLayout textInputLayout, @ColorInt int cursorColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A single-color state list gives the cursor the same color in every state.
            textInputLayout.setCursorColor(ColorUtils.solidColorStateList(cursorColor));
        } else {
            try {
                // Below Q, the cursor resource field is pointed at a bundled drawable, so the
                // color comes from that resource rather than from cursorColor. If getEditText
                // returns null, Field.set throws NullPointerException, which the catch below
                // absorbs.
                final Field textViewCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                textViewCursorDrawableResField.setAccessible(true);
                textViewCursorDrawableResField.set(textInputLayout.getEditText(), R.drawable.crisp_sdk_textview_cursor);
            } catch (Throwable throwable) {
                Crisp.logError(Crisp.TAG, throwable); // Not critical.
            }
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    public static void setSelectHandleColor(@NonNull TextView textView, @ColorInt int handleColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each handle getter can return null, so each is checked before tinting the drawable
            // instance the view already holds.
            final Drawable textSelectHandle = textView.getTextSelectHandle();
            if (textSelectHandle != null) {
                textSelectHandle.setTint(handleColor);
            }
            final Drawable textSelectHandleLeft = textView.getTextSelectHandleLeft();
            if (textSelectHandleLeft != null) {
                textSelectHandleLeft.setTint(handleColor);
            }
            final Drawable textSelectHandleRight = textView.getTextSelectHandleRight();
            if (textSelectHandleRight != null) {
                textSelectHandleRight.setTint(handleColor);
            }
        } else {
            try {
                final Context context = textView.getContext();

                // Get the text view's editor.
                Field textViewEditorField = TextView.class.getDeclaredField("mEditor");
                textViewEditorField.setAccessible(true);
                // If the editor reference is null, getClass throws and the rest of the block is
                // skipped.
                final Object textEditor = textViewEditorField.get(textView);
                final Class<?> editorClass = textEditor.getClass();

                // Get the select handle left drawable.
                Field textViewTextSelectHandleLeftResField = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
                textViewTextSelectHandleLeftResField.setAccessible(true);
                final int textViewTextSelectHandleLeftResId = textViewTextSelectHandleLeftResField.getInt(textView);
                // The handle resource id is read from TextView and the drawable is loaded fresh
                // and tinted. It is then stored into the editor's field so the editor uses it
                // instead of its own copy. Left, right and center are done in that order, so a
                // failure partway leaves the earlier handles tinted.
                final Drawable selectHandleLeftDrawable = AppCompatResources.getDrawable(context, textViewTextSelectHandleLeftResId);
                selectHandleLeftDrawable.setTint(handleColor);
                Field mSelectHandleLeftField = editorClass.getDeclaredField("mSelectHandleLeft");
                mSelectHandleLeftField.setAccessible(true);
                mSelectHandleLeftField.set(textEditor, selectHandleLeftDrawable);

                // Get the select handle right drawable.
                Field textViewTextSelectHandleRightResField = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
                textViewTextSelectHandleRightResField.setAccessible(true);
                final int textViewTextSelectHandleRightResId = textViewTextSelectHandleRightResField.getInt(textView);
                final Drawable selectHandleRightDrawable = AppCompatResources.getDrawable(context, textViewTextSelectHandleRightResId);
                selectHandleRightDrawable.setTint(handleColor);
                Field mSelectHandleRightField = editorClass.getDeclaredField("mSelectHandleRight");
                mSelectHandleRightField.setAccessible(true);
                mSelectHandleRightField.set(textEditor, selectHandleRightDrawable);

                // Get the select handle center drawable.
                Field textViewTextSelectHandleResField = TextView.class.getDeclaredField("mTextSelectHandleRes");
                textViewTextSelectHandleResField.setAccessible(true);
                final int textViewTextSelectHandleResId = textViewTextSelectHandleResField.getInt(textView);
                final Drawable selectHandleCenterDrawable = AppCompatResources.getDrawable(context, textViewTextSelectHandleResId);
                selectHandleCenterDrawable.setTint(handleColor);
                Field mSelectHandleCenterField = editorClass.getDeclaredField("mSelectHandleCenter");
                mSelectHandleCenterField.setAccessible(true);
                mSelectHandleCenterField.set(textEditor, selectHandleCenterDrawable);
            } catch (Throwable throwable) {
                // Not critical.
            }
        }
    }

}
