/*
 * A waiting dialog that registers or deregisters the device with C2DMManager once the dialog
 * reaches state 2, and cancels the attempt after a 5-second timeout. The result is handled on the
 * UI thread after 100 ms. It maps the error code to Option.c2dmStatus, saves the options and
 * closes the dialog. On error -1 it offers to open the system sync settings, and when that
 * activity returns, a new registering instance is added to the view saved in dialogView, which
 * repeats the attempt.
 */
package com.zalrivio.android.client.Interface.Popup;

import android.content.Intent;
import android.util.Log;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.RTS.C2DMManager;
import com.zalrivio.android.client.RTS.RTSGameActivity;
import com.zalrivio.android.igame.utils.UIThread;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

public class RegisterC2DMLayer extends DialogLayer
{
  int seq;

  private C2DMManager.C2DMRegisterDelegate c2dmRegisterDelegate = new C2DMManager.C2DMRegisterDelegate()
  {
    public void onResult(final int error, final String token) {
      // Handle the result on the UI thread after a short delay.
      UIThread.executeInUIThreadDelayed(new Runnable() {
        public void run() {
          // Error -1 gives status 0, 0 gives status 2 and stores the token, 1 gives status 1 and
          // clears the token, and 2 and 3 give status -1. Any other code leaves the status
          // unchanged, but the options are still saved.
          switch (error) {
          case -1:
            Option.sharedOption.c2dmStatus = 0;
            break;
          case 0:
            Option.sharedOption.c2dmStatus = 2;
            Option.sharedOption.setPushAuthToken(token);
            break;
          case 1:
            Option.sharedOption.c2dmStatus = 1;
            Option.sharedOption.setPushAuthToken("");
            break;
          case 2:
            Option.sharedOption.c2dmStatus = -1;
            break;
          case 3:
            Option.sharedOption.c2dmStatus = -1;
            break;
          default:
            break;
          }
          Option.sharedOption.save();
          Log.v("C2DM", "registerDelegate:" + error);
          
          RegisterC2DMLayer.this.removeFromParent(true);
          // On error -1, offer to open the sync settings.
          EAGLView view = dialogView = RegisterC2DMLayer.this.view();
          if ((view != null) && (error == -1)) {
            DialogLayer dialog = new DialogLayer(
                String.format(
                  BaseData.sharedData.messages[39],
                  new Object[] { BaseData.sharedData.messages[22] }),
                2);
            // Choice 0 opens the settings. Any other choice gives up and stores status 1 with an
            // empty token.
            dialog.setSelectListener(onSelectDialogGoogleLogin);
            view.addLayer(dialog);
          }
          RegisterC2DMLayer.this.refresh();
        }
      }
      , 100L);
    }
  };
  
  private DialogLayer.OnSelectListener onSelectDialogGoogleLogin = new DialogLayer.OnSelectListener()
  {
    public void onSelect(DialogLayer dialogLayer) {
      int index = dialogLayer.selection();
      if (index == 0) {
        Intent intent = new Intent("android.settings.SYNC_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        // The listener is attached so the result can be matched to request code 987.
        IEngine.activity.startActivityWithDelegate(intent,
            onGoogleLoginActivityResultListener);
      } else {
        Option.sharedOption.c2dmStatus = 1;
        Option.sharedOption.setPushAuthToken("");
        Option.sharedOption.save();
      }
    }
  };

  private RTSGameActivity.OnActivityResultListener onGoogleLoginActivityResultListener = new RTSGameActivity.OnActivityResultListener()
  {
    public int activityRequestCode() {
      return 987;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results from other requests are ignored.
      if (requestCode != activityRequestCode()) {
        return;
      }

      UIThread.executeInUIThreadDelayed(
          new Runnable() {
            public void run() {
              // This layer has left the view by now: the new one goes on the view the offer was shown on.
              EAGLView view = dialogView;
              if (view != null)
                view.addLayer(new RegisterC2DMLayer(true));
            }
          }
          , 100L);
    }
  };
  /**
   * true registers and false deregisters when the dialog reaches state 2.
   */
  boolean register;
  EAGLView dialogView;

  public RegisterC2DMLayer(boolean register)
  {
    super(BaseData.sharedData.messages[36], 0);

    // After 5 seconds onTimeout cancels the pending request and closes the dialog.
    setTimeoutDuration(5.0F);

    this.register = register;
  }

  public void onStateChanged()
  {
    // Only state 2 starts the request, so it is sent once the dialog reaches that state.
    if (state() == 2)
      if (this.register) {
        C2DMManager.sharedInstance().register(this.c2dmRegisterDelegate);
      }
      else
        C2DMManager.sharedInstance().deregister(this.c2dmRegisterDelegate);
  }

  public void onTimeout()
  {
    // Cancelling first keeps a late result from acting for a dialog already closed by the timeout.
    C2DMManager.sharedInstance().cancel();

    removeFromParent(true);
  }
}
