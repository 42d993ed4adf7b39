/*
 * Shows a transient message screen whose text, optional auto-close delay and click behaviour come
 * from intent extras written by show(). A per-second timer counts the delay down and finishes the
 * activity once it passes zero. Leaving the screen any other way turns the text into a toast. The
 * click listener sits in a static field set by show(), so the latest show() call decides what an
 * open message does on click.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOnClickListener;

public class MessageAct extends CommonAct {
	
  private String textMessage;
  
  /**
   * Static and shared by every instance. show() assigns it just after starting the activity.
   */
  private static IOnClickListener onClickListener;

  /**
   * Seconds left before closing, overwritten from the "delay" extra on each resume.
   */
  private int timer = 5;

  private EverySecTimer everySecTimer = new EverySecTimer() {
    
    @Override
    public void onTick() {
      // Example: a delay of 3 counts down to 2, 1, 0 and then -1, so the screen closes on the
      // fourth tick.
      if (--MessageAct.this.timer < 0) {
        MessageAct.this.finish();
        stop();     
      }
    }
  };

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.message_act);
    
    // A transparent window background lets the previous screen show around the message layout.
    getWindow().setBackgroundDrawable(new ColorDrawable(0));

  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent intent = getIntent();

    // Without extras there is nothing to display, so the screen closes at once.
    if (intent == null || intent.getExtras() == null) {
      finish();
      return;
    }

    update(intent.getExtras());
  }
  
  @Override
  protected void onPause() {
    super.onPause();
      // Paused without finishing, for example when covered by another screen, the message moves to
      // a toast and the activity closes, so it does not linger behind. The timer is stopped in
      // every case.
      if (!isFinishing()){
          Core.showToast(textMessage);
          finish();
      }
      everySecTimer.stop();
  }
  
  private void update(Bundle bundle) {
    textMessage = bundle.getString("text");
    setTextInTextView(R.id.tv_message_text, textMessage);

    // The button is visible only when show() was given a listener.
    setViewVisibility(R.id.btn_go, bundle.getBoolean("use_on_click", false));
    findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if(onClickListener != null)
          onClickListener.onClick();          
      }
    });
    // A missing delay gives 0, so no timer runs and the message stays until it is tapped or
    // paused.
    timer = bundle.getInt("delay", 0);
    if (timer > 0) {
      // Each resume restarts the countdown from the full delay, but the age check below still uses
      // the original show() time. Example: a delay of 5 resumed 7 s after show() gives 7000 >
      // 5000, so it finishes.
      long time = bundle.getLong("time", 0);
      // the message has already outlived its display time
      if (time != 0 && System.currentTimeMillis() - time > timer * 1000)
        finish();
      else        
        everySecTimer.start();
    }
    
    // With a listener, tapping anywhere runs it. Without one, tapping anywhere closes the message.
    if (bundle.getBoolean("use_on_click", false) && onClickListener != null){
      findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {    
        @Override
        public void onClick(View v) {   
          if (onClickListener != null)
            onClickListener.onClick();
        }
      });
    }
    else {
      findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
          finish();       
        }
      });
    }
  }
  
  public static boolean show(Context context, String messageText,
      int timeShow, IOnClickListener listener) {
    try {
      Intent intent = new Intent(context, MessageAct.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      intent.putExtra("text", messageText);
      // A zero time means neither extra is written, so the message never closes by itself.
      if (timeShow != 0) {
        intent.putExtra("time", System.currentTimeMillis());
        intent.putExtra("delay", timeShow);
      }
      intent.putExtra("use_on_click", listener != null);
      context.startActivity(intent);
      // The listener is stored after startActivity returns. It is only read on a later click, so
      // the order does not matter for the new screen.
      onClickListener = listener;
      return true;
    } catch (ActivityNotFoundException ex) {
      // False is returned only when no activity resolves for the intent.
      return false;
    }
  }
  
}
