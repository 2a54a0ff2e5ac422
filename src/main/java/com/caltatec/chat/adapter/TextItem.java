/*
 * Base for text message rows. replaceTextSpan copies a TextView's spannable text into a
 * SpannableStringBuilder and collects its URLSpan entries. It then turns automatic link detection
 * off and sets the copy back on the view. Text that is not Spannable is left untouched.
 */
package com.caltatec.chat.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.entity.ChatEntity;

/**
 * 文本消息(含链接)
 *
 */
public abstract class TextItem extends AbstractChatItem
{

    public TextItem(ChatEntity entity)
    {
        super(entity);
    }

    // TODO 替换文本Span
    protected void replaceTextSpan(TextView textView)
    {
        CharSequence text = textView.getText();
        if (text instanceof Spannable)
        {
            int end = text.length();
            SpannableStringBuilder lBss = new SpannableStringBuilder(text);
            URLSpan[] urlSpans = lBss.getSpans(0, end, URLSpan.class);
            for (URLSpan uri : urlSpans)
            {
            }
            // The mask is cleared before setText, so the view does not detect links again in the
            // text it is given.
            textView.setAutoLinkMask(0);
            textView.setText(lBss);
        }
    }
}
