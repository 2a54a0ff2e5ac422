/*
 * Converts between [e]...[/e] emoji tags, image spans and Unicode text. bornSpan and convetToHtml
 * first pass the text through EmojiParser.parseEmoji, then cover each tag with an ImageSpan that
 * shows drawable emoji_<code>. bornString goes the other way: it replaces image spans whose source
 * contains "emoji" with Unicode characters from convertUnicode. convertUnicode reads hexadecimal
 * code points after the first underscore. Other helpers count tags, append a heart image and
 * colour a whole string.
 */
package com.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import com.caltatec.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilParser {

	public static String convertSpanString2Unicode(String spanString) {
		// The reluctant .*? ends each match at the first [/e], so "[e]a[/e]x[e]b[/e]" gives two
		// matches, not one.
		String emojRegex = "\\[e\\](.*?)\\[/e\\]";
		Pattern pattern = Pattern.compile(emojRegex);
		Matcher matcher = pattern.matcher(spanString);

		while (matcher.find()) {
			String temp = matcher.group();
			try {
				// The code between the tag's first ']' and last '[' is converted, and replace
				// swaps every equal tag at once. The matcher keeps scanning the original string,
				// so a repeated tag matches again but then finds nothing left to replace.
				spanString = spanString.replace(temp, convertUnicode((temp.substring(temp.indexOf("]") + 1, temp.lastIndexOf("[")))));
			} catch (NumberFormatException e) {
				Log.e("parser", "", e);
			}

		}
		return spanString;
	}

	public static SpannableStringBuilder convetToHtml(String content, Context mContext, int emojiWidth, int emojiHeight) {
		String emojRegex = "\\[e\\](.*?)\\[/e\\]";// 获取[e][/e]里的索引值，[e]123_456_789[/e]
		Pattern pattern = Pattern.compile(emojRegex);
		Resources resources = mContext.getResources();
		String unicode = EmojiParser.getInstance(mContext).parseEmoji(content);
		// Match offsets refer to the parseEmoji output, which is also the text the builder holds,
		// so the span positions line up.
		Matcher matcher = pattern.matcher(unicode);
		SpannableStringBuilder sBuilder = new SpannableStringBuilder(unicode);
		while (matcher.find()) {
			String emo = matcher.group();
			try {
				// The drawable is looked up by name in package com.caltatec. The tag text stays in the
				// builder under the image span, so an id of 0 or any error leaves the tag shown as
				// text.
				int id = resources.getIdentifier("emoji_" + emo.substring(emo.indexOf("]") + 1, emo.lastIndexOf("[")), "drawable", "com.caltatec");
				if (id != 0) {
					Drawable drawable = resources.getDrawable(id);// 获取表情图片文件
					drawable.setBounds(0, 0, emojiWidth, emojiHeight);
					ImageSpan span = new ImageSpan(drawable);// 匹配表情
					// With EXCLUSIVE_EXCLUSIVE, text later inserted at either edge of the tag is
					// not drawn under the image.
					sBuilder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (Exception e) {
			}
		}
		return sBuilder;
	}

	
	public static String bornString(CharSequence cs, Context mContext) {

		String s;
		if (TextUtils.isEmpty(cs)) {
			s = "";
		} else {
			// Edits go to a copy, so cs is unchanged.
			SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
			ImageSpan[] spans = ssb.getSpans(0, cs.length(), ImageSpan.class);
			for (int i = 0; i < spans.length; i++) {
				ImageSpan span = spans[i];
				String c = span.getSource();
				if (!TextUtils.isEmpty(c)) {
					// Span positions are read again on each pass, so they stay correct after an
					// earlier replacement has changed the text length.
					int start = ssb.getSpanStart(span);
					int end = ssb.getSpanEnd(span);
					if (c.contains("emoji")) {
						try {
							// For example, source "emoji_1f600" becomes U+1F600, two chars,
							// replacing the whole span range.
							ssb.replace(start, end, convertUnicode(c));
						} catch (NumberFormatException e) {
							Log.e("parser", "", e);
						}
					}
				}
			}
			ssb.clearSpans();
			s = ssb.toString();
		}

		return s;
	}

	/**
	 * 
	 * 装载string
	 * 
	 * @param
	 *            emotionStr
	 * 
	 * @return
	 */
	
	public static String convertUnicode(String emotionStr) {
		// Takes everything after the first underscore. If there is no underscore, indexOf gives -1
		// and the whole string is used.
		String s = emotionStr.substring(emotionStr.indexOf("_") + 1);
		String s1;
		// A code under six characters is one code point, for example "2764" gives U+2764. Longer
		// codes are split on '_' and the first two code points are joined, for example
		// "1f1e8_1f1f3" gives four chars. Non-hex input throws NumberFormatException.
		if (s.length() < 6) {
			s1 = new String(Character.toChars(Integer.parseInt(s, 16)));
		} else {
			String[] emos = s.split("_");
			char char0[] = Character.toChars(Integer.parseInt(emos[0], 16));
			char char1[] = Character.toChars(Integer.parseInt(emos[1], 16));
			char emoji[] = new char[char0.length + char1.length];
			int i;
			for (i = 0; i < char0.length; i++) {
				emoji[i] = char0[i];
			}
			for (i = char0.length; i < emoji.length; i++) {
				emoji[i] = char1[i - char0.length];
			}
			s1 = new String(emoji);
		}
		return s1;
	}
	

	public static SpannableStringBuilder bornSpan(String content, Context mContext) {
		if (mContext == null) {
			// Without a Context no EmojiParser pass or image spans are done, so the tags stay as
			// plain text.
			return new SpannableStringBuilder(content);
		}
		// Image width and height come from dimension resources, in pixels.
		return convetToHtml(content, mContext, mContext.getResources().getDimensionPixelSize(R.dimen.emoji_width), mContext.getResources().getDimensionPixelSize(R.dimen.emoji_height));
	}

	public static int isHasEmojNum(Context mContext, String mContent) {
		String emojRegex = "\\[e\\](.*?)\\[/e\\]";// 获取[e][/e]里的索引值，[e]123_456_789[/e]
		Pattern pattern = Pattern.compile(emojRegex);
		String unicode = EmojiParser.getInstance(mContext).parseEmoji(mContent);
		Matcher matcher = pattern.matcher(unicode);
		int i = 0;
		// Each match is one tag in the parseEmoji output, so text with two tags gives 2.
		while (matcher.find()) {
			i++;
		}
		return i;
	}

	public static int calContentLength(Context mContext, String mContent) {
		String emojRegex = "\\[e\\](.*?)\\[/e\\]";// 获取[e][/e]里的索引值，[e]123_456_789[/e]
		Pattern pattern = Pattern.compile(emojRegex);
		String unicode = EmojiParser.getInstance(mContext).parseEmoji(mContent);
		Matcher matcher = pattern.matcher(unicode);
		while (matcher.find()) {
			matcher.group();
		}
		return 0;
	}

	public static String convetToNotice(String content, Context context) {
		return EmojiParser.getInstance(context).convertEmoji(content);
	}

	public static SpannableStringBuilder convetToHeart(SpannableStringBuilder content, final Context mContext) {
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The getter ignores the source name and always returns this heart drawable.
				Drawable d = mContext.getResources().getDrawable(R.drawable.emoji_2764);
				// A fixed 24×24 pixel size, not the dimension resources that bornSpan uses.
				d.setBounds(0, 0, 24, 24);
				return d;
			}
		};
		CharSequence cs1 = Html.fromHtml("<img src='heart'/>", imageGetter, null);
		// Appends to the builder that was passed in and returns that same builder.
		content.append(cs1);
		return content;
	}

	/**
	 * 设置整个字符串的文本颜色；
	 * 
	 * @param
	 *            str
	 * @param
	 *            color
	 * @return
	 */
	public static SpannableStringBuilder changeStringStyle(String str, int color) {
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		// EXCLUSIVE_INCLUSIVE makes text appended later at the end take the colour too. For an
		// empty str the span covers 0..0.
		style.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}

}
