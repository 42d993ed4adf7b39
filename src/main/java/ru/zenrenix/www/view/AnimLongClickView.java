/*
 * Draws a growing pie sector over a pressed button and, once the press has lasted ANIM_LENGTH ms,
 * fires that button's long click. start records the touch point and owner and sends the first
 * handler message. The handler stamps the start time on its first message, then re-posts itself
 * every 50 ms and invalidates the view. onDraw either draws the sector for the elapsed time or,
 * past the limit, cancels and calls doLongClick on an ImgButton or SimpleButton owner. cancel ends
 * the loop by clearing isWorking, which the handler checks before re-posting.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class AnimLongClickView extends View {
	private boolean inited = false;
	private static final long ANIM_LENGTH = 400;
	/**
	 * In dp; init turns it into pixels.
	 */
	private static final int OUTER_R = 80;
	private Paint paint;
	/**
	 * This view's position in the window, subtracted from fx and fy, so start's coordinates are
	 * window coordinates.
	 */
	private int dx, dy;
	private boolean isAnim = false;
	private boolean isWorking = false;
	private int radius = OUTER_R;
	private float fx, fy;
	private View owner; // Кнопка, запустившая анимацию
	private long startAnimTime;
	
	public AnimLongClickView(Context context) {
		super(context);
	}

	public AnimLongClickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AnimLongClickView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isAnim) {
			long curr = SystemClock.uptimeMillis();
			if (curr > startAnimTime + ANIM_LENGTH) {
				cancel();
				// Вызов длинного клика, генерируемого кнопкой
				if (owner instanceof ImgButton) {
					((ImgButton)owner).doLongClick();
				} else if (owner instanceof SimpleButton) {
					((SimpleButton)owner).doLongClick();
				}
			} else {
				if (!inited) {
					init();
				}
				final int fullCircle = 360;
				final int startAngle = -90;
				final int sweepExtra = 30;
				// Угол сектора в градусах пропорционально прошедшему времени
				final double angle = (double)fullCircle * (double)(curr-startAnimTime) / (double)ANIM_LENGTH;
				canvas.drawArc(new RectF(fx-dx-radius, fy-dy-radius, fx-dx+radius, fy-dy+radius), startAngle, (int)angle+sweepExtra, true, paint);
			}
		}
	}
	
	private void init() {
		int[] location = new int[2];
		getLocationInWindow(location);
		dx = location[0];
		dy = location[1];
		paint = new Paint();
		paint.setColor(0xA0009933);
		paint.setAntiAlias(true);
		DisplayMetrics dm = getResources().getDisplayMetrics();
        // Density 2 gives a 160 px radius.
        radius = (int) (dm.density * OUTER_R);		
	}
	
    /**
     * Обработчик анимации при долгом нажатии
     */
    private Handler animHandler = new Handler () {
    	@Override
    	public void handleMessage(Message msg) {  	
			// After cancel the message chain simply ends without re-posting.
			if (!isWorking) {
				return;
			}
			if (!isAnim) {
				startAnimTime = SystemClock.uptimeMillis();
				isAnim = true;
			}
			sendEmptyMessageDelayed(0, 50);
			invalidate();
    		
    	}
    };
    
	/**
	 * If already animating, startAnimTime is kept, because the handler only stamps it while isAnim
	 * is false.
	 */
	public void start(float x, float y, View owner) {
		isWorking = true;
		animHandler.sendEmptyMessage(0);
		fx = x;
		fy = y;
		this.owner = owner;
	}
	/**
	 * Also called by onDraw just before the long click fires.
	 */
	public void cancel() {
		isWorking = false;
		isAnim = false;
		invalidate();
	}
}
