package com.caltatec.msg;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Text of the chat input as it is sent to the server.
 */
public class TextUtil {

	/**
	 * Plain text with each emoticon written as "[img]mr/105.gif[/img]", the form ChattingAdapter
	 * shows as an emoticon again. Emoticons are the ImageSpans the panel inserts (source
	 * "mr/105.gif", or a drawable id such as that of R.drawable.mr_105). Returns null when there
	 * is nothing to send: no text, or only white space.
	 */
	public static String convertToMsg(CharSequence text, Context context) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (text instanceof Spanned) {
			final Spanned spanned = (Spanned) text;
			ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
			Arrays.sort(spans, new Comparator<ImageSpan>() {
				@Override
				public int compare(ImageSpan a, ImageSpan b) {
					return spanned.getSpanStart(a) - spanned.getSpanStart(b);
				}
			});
			int pos = 0;
			for (ImageSpan span : spans) {
				int start = spanned.getSpanStart(span);
				int end = spanned.getSpanEnd(span);
				if (start < pos) {
					continue;
				}
				sb.append(spanned, pos, start);
				// Another image has no text form; its placeholder character is dropped.
				String emoticon = emoticonName(span.getSource(), context);
				if (emoticon != null) {
					sb.append("[img]").append(emoticon).append("[/img]");
				}
				pos = end;
			}
			sb.append(spanned, pos, spanned.length());
		} else {
			sb.append(text);
		}
		String msg = sb.toString();
		if (msg.trim().length() == 0) {
			return null;
		}
		return msg;
	}

	/** "mr/105.gif" for a span of the emoticon mr_105, null for any other image. */
	private static String emoticonName(String source, Context context) {
		if (source == null || source.length() == 0) {
			return null;
		}
		if (source.indexOf('/') > 0 && source.endsWith(".gif")) {
			return source;
		}
		if (isDigits(source) && context != null) {
			try {
				Resources res = context.getResources();
				String name = res.getResourceEntryName(Integer.parseInt(source));
				int underscore = name.indexOf('_');
				if (underscore > 0) {
					return name.substring(0, underscore) + "/" + name.substring(underscore + 1)
							+ ".gif";
				}
			} catch (Resources.NotFoundException e) {
				return null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
