/*
 * A TextView that shows text justified to a given width. setJustifiedText stores the raw text,
 * then convertTextIfNeeded wraps it into lines that fit the usable width and widens full lines by
 * doubling spaces. Once justification is on, getText returns the raw text rather than the padded
 * text on display. Conversion runs again only when the usable width changes.
 */
package common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExtendedTextView extends TextView {

	protected CharSequence originalText	= "";
	/**
	 * -1 means no width has been converted yet, so the next conversion always runs.
	 */
	protected int textConvertedForWidth	= -1;
	Boolean justified			= false;

	public ExtendedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
	}

	public void setJustifiedText(CharSequence text, int textAreaWidth) {
		this.originalText = text;
		this.justified = true;
		// Reset so that new text is converted even when the width is unchanged.
		this.textConvertedForWidth = -1;
		// Size-dependant operation
		convertTextIfNeeded(textAreaWidth);
	}

	@Override
	public CharSequence getText() {
		return (justified) ? originalText : super.getText();
	}

	protected void convertTextIfNeeded(int textAreaWidth) {
		// Available text width
		int textWidth = textAreaWidth - (getTotalPaddingLeft() + getTotalPaddingRight());
		// Usable width is the area minus padding and a further 4dp, e.g. 300 with 10 padding on
		// each side gives 280 minus 4dp in pixels.
		textWidth = textWidth - MeasureUtils.dipToPixel(4.0f);

		// Process if text area size has changed
		if (textConvertedForWidth != textWidth) {
			textConvertedForWidth = textWidth;

			// Convert text if needed
			if (justified) {
				// Split text into lines
				List<String> lines = divideOriginalTextToStringLineList(originalText.toString());
				String output = "";
				for (String line : lines) {
					if (output.length() > 0) {
						output += "\n";
					}
					output += line;
				}

				setText(output);
			} else {
				setText(originalText);
			}
		}
	}

	/**
	 * Greedy word wrap: words are appended with a trailing space until the measured width passes
	 * the target. The last word is then removed, the line is justified and stored, and i-- places
	 * that word on a fresh line. A single word wider than the line is stored alone. Once maxLines
	 * lines exist, the remaining words or paragraphs are appended to the last line so no text is
	 * dropped.
	 */
	private List<String> divideOriginalTextToStringLineList(String originalText) {
		int maxNumberOfLines	= getMaxLines();
		List<String> listStringLine = new ArrayList<String>();
		if (originalText.length() == 0) {
			listStringLine.add("");
			return listStringLine;
		}
		String oneLine  			= "";
		float textAreaWidth 		= textConvertedForWidth;
		// Each newline-separated paragraph starts its own line, and a paragraph's final line is
		// stored unjustified.
		String[] listParageraphes	= originalText.split("\n");
		String[] arrayWords			= null;
		for (int j=0; j<listParageraphes.length; j++) {
			if (listStringLine.size() >= maxNumberOfLines) {
				int lastElem = listStringLine.size()-1;
				if (lastElem >= 0) {
					for (int k=j; k<listParageraphes.length; k++) {
						listStringLine.set(lastElem, listStringLine.get(lastElem) + "\n" + listParageraphes[k]);
					}
				}
				break;
			}
			arrayWords = listParageraphes[j].split(" ");
			for (int i=0; i<arrayWords.length; i++) {
				if (listStringLine.size() < maxNumberOfLines) {
					oneLine += arrayWords[i] + " ";
					float textWidth = getPaint().measureText(oneLine);
					if (textAreaWidth == textWidth) {
						listStringLine.add(oneLine);
						oneLine = "";
					} else if (textAreaWidth < textWidth) {
						int num = arrayWords[i].length();
						oneLine = oneLine.substring(0, oneLine.length() - num - 1);
						if (oneLine.trim().length() != 0) {
							// The last permitted line is only trimmed, because any overflow text
							// will be appended to it.
							if (listStringLine.size() < maxNumberOfLines - 1) {
								oneLine = justifyTextLine(getPaint(), oneLine.trim(), (int)textAreaWidth);
							} else {
								oneLine = oneLine.trim();
							}
							listStringLine.add(oneLine);
							oneLine = "";
							i--;
						} else {
							listStringLine.add(arrayWords[i]);
							oneLine = "";
						}
					} else if (i == arrayWords.length - 1) {
						listStringLine.add(oneLine);
						oneLine = "";
					}
				} else {
					// Probleme ... le texte ne tient pas
					int lastElem = listStringLine.size() - 1;
					for (int j2=i; j2<arrayWords.length; j2++) {
						listStringLine.set(lastElem, listStringLine.get(lastElem) + " " + arrayWords[j2]);
					}
					break;
				}
			}
		}
		return listStringLine;
	}

	/**
	 * Justifie une ligne de texte en doublant des espaces jusqu'a remplir la largeur
	 * @param textpaint Le textPaint de la vue
	 * @param str La string de la ligne de text
	 * @param textAreaWidth La largeur disponible pour le texte
	 * @return La ligne justifiee
	 */
	private String justifyTextLine(TextPaint textpaint, String str, int textAreaWidth) {
		// Doubles one space per pass until the measured width reaches the target. Searching from
		// index+2 skips the pair just made, and the search wraps to the start when it runs out,
		// e.g. "a b c" becomes "a b  c", then "a  b  c". A line with no space after its first
		// character is returned unchanged, and the result may exceed the width by one space.
		int index	= 0;
		float oneLineWidth = textpaint.measureText(str);
		while (oneLineWidth < textAreaWidth && oneLineWidth > 0) {
			index = str.indexOf(" ", index + 2);
			if (index == -1) {
				index = str.indexOf(" ", 1);
				if (index == -1) return str;
			}
			str = str.substring(0, index) + "  " + str.substring(index + 1, str.length());
			oneLineWidth = textpaint.measureText(str);
		}
		return str;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
