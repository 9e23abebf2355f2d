/*
 * A radio button that hides its standard indicator and instead draws the drawable from its
 * android:button attribute, centred in the view. The constructor stores that drawable, then blanks
 * the real button drawable. On each onDraw the stored image is drawn over the normal content,
 * scaled down when it is larger than the view.
 */
package it.torrovia.lite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import it.torrovia.lite.R;

public class CenteredRadioImageButton extends RadioButton {

	Drawable image;

	public CenteredRadioImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load a reference to the image
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
		// This is read before setButtonDrawable clears the button below. It is null when the
		// attribute is absent, and onDraw then draws nothing extra.
		image = a.getDrawable(R.styleable.CompoundButton_android_button);
		a.recycle();

		// Make radio button have no graphics in its button (so no button is drawn)
		
		setButtonDrawable(android.R.color.transparent);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable thisImage = this.image;
		if (thisImage != null) {
			// Copies the view's current drawable state onto the image so a state-list drawable
			// shows the checked or pressed variant.
			thisImage.setState(this.getDrawableState());
			int imageY = thisImage.getIntrinsicHeight();
			int imageX = thisImage.getIntrinsicWidth();

			int canvasY = getHeight();
			int canvasX = getWidth();

			// Shrink the image to fit the button, never enlarge it
			float scaleSize = 1.0f;
			if (imageX > canvasX || imageY > canvasY) {
				float widthScale = (float) canvasX / (float) imageX;
				float heightScale = (float) canvasY / (float) imageY;
				// Using the smaller ratio keeps the aspect ratio. For example, a 200x100 image in
				// a 100x100 view gives min(0.5, 1.0) = 0.5, so the image is drawn at 100x50.
				scaleSize = Math.min(widthScale, heightScale);
			}

			float scaledX = imageX * scaleSize;
			float scaledY = imageY * scaleSize;

			// Adding 0.5 before truncation rounds to the nearest pixel. In the example above, the
			// top is (100 - 50) * 0.5 + 0.5 = 25.5, which becomes 25.
			int centeredLeft = (int) ((canvasX - scaledX) * 0.5f + 0.5f);
			int centeredTop = (int) ((canvasY - scaledY) * 0.5f + 0.5f);
			thisImage.setBounds(centeredLeft, centeredTop, (int) (centeredLeft + scaledX), (int) (centeredTop + scaledY));

			thisImage.draw(canvas);
		}
	}
}
