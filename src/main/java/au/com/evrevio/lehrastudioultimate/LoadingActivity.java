/*
 * Shows loading progress and routes the user once the resource loader finishes. onCreate starts a
 * Timer that posts loadTimerEvent to the UI thread every 20 ms. The event updates the progress bar
 * and label until the loader reports completion, then once either opens UIMain or shows the
 * missing file paths. onResume starts the loader if it is not running, and on later resumes it
 * reuses an initialized engine or replays the earlier result.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends AppCompatActivity {
    public ProgressBar loadingProgress = null;
    
   
    private TextView debugLabel;
	
	/**
	 * Built during field initialization with this activity, before onCreate runs.
	 */
	private LehraResourceLoader loadTask = new LehraResourceLoader(this);
	
	public boolean isCompleted = false;
	Timer loadTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
		
        this.loadingProgress = (ProgressBar)findViewById(R.id.loadingProgress);
        this.loadingProgress.getProgressDrawable().setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);
        
        debugLabel = (TextView)findViewById(R.id.debugText);
        
        checkSignature(this.getApplicationContext());
    }

	/**
	 * Only schedules the polling task: first run immediately, then every 20 ms.
	 */
	public void checkSignature(Context context) {
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {  
    			// Posted to the UI thread because the task touches views and starts activities.
    			runOnUiThread(new Runnable() {
    				public void run() { loadTimerEvent(); }
    			});
            }
        }, 0, 20);
    }

    private void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        String errorStr = getResources().getString(R.string.signature_mismatch);
        alertDialog.setMessage(errorStr);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing this dialog ends the whole app process.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });
        alertDialog.show();
    }

    /**
     * Makes the completion branch act once, even if more timer ticks arrive before the cancel
     * takes effect.
     */
    boolean isLoadCompleted = false;

    public void loadTimerEvent() {
	    try {
			if (!loadTask.isCompleted()) {
	            if (loadingProgress != null) {
	            	loadingProgress.setProgress((int)loadTask.progress());
	            }
	            
	            if (debugLabel != null) {
	            	float prog = (float)loadTask.progress();
	            	
	            	// Caps the label at 100% even if the reported value goes higher.
	            	if (prog > 100)
	            		prog = 100;
	            	
	            	// Trace: 150 s shows "2 minutes left" (150 / 60 = 2.5, truncated); 0 s shows
	            	// only the percentage; 45 s shows seconds.
	            	int seconds = (int)loadTask.timeEstimate();
	            	if (seconds > 60) {
	                    debugLabel.setText((int)prog + "% completed, " + (int)(seconds/60.0f) + " minutes left");
	            	}
	            	else if (seconds < 1) {
		                debugLabel.setText((int)prog + "% completed ");
	            	}
	            	else {
		                debugLabel.setText((int)prog + "% completed, " + seconds + " seconds left");
	            	}
	            }
			}
	        else {
	    	    LehraApp app = (LehraApp)getApplication();
	    	    isCompleted = true;
				
	    	    // Success requires an empty missingFiles list and no error flag on the loader.
	    	    if (!loadTask.isErrorShown() && loadTask.missingFiles.size() == 0) {
		    	    if (!isLoadCompleted) {
		    	    	isLoadCompleted = true;
		    	    	
		    	    	// Polling stops before UIMain is opened.
		    	    	loadTimer.cancel();
		    	    	
		    	    	// Marks the engine ready, so onResume later skips loading and goes
		    	    	// straight to UIMain.
		    	    	app.isAudioEngineInitialized = true;
			    		Log.d("LOAD", "COMPLETED.");
		    	    	
	    		        Intent intent = new Intent(this, UIMain.class);
	    		        startActivity(intent);
		    	    }
	    	    }
	    	    else if (!isLoadCompleted) {
	    	    	// show the error only once
	    	    	isLoadCompleted = true;
	    	    	loadTimer.cancel();
	    	    	
	                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	                alertDialog.setTitle("Error");
	                StringBuilder errorStr = new StringBuilder();
	                for (String s : loadTask.missingFiles) {
	                	errorStr.append(s);
	                	errorStr.append("\t");
	                }
	                // Paths are joined with tabs after the "Missing files:" prefix.
	                alertDialog.setMessage("Missing files:" + errorStr.toString());
	                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                alertDialog.show();
	            }
		    }
	    } catch (Exception e) {
	        // The error is only printed; the timer keeps running, so the next tick tries again.
	        e.printStackTrace();
	    }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_loading, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// The timer created in onCreate is cancelled, so no more ticks are posted to the destroyed
		// activity.
		loadTimer.cancel();

		if (loadTask != null) {
			loadTask.isRunning();
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		if (!isFinishing()) {
			if (loadTask != null)
				loadTask.isRunning();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
   	    LehraApp app = (LehraApp)this.getApplication();

   	    // A return to this activity after loading goes straight back to UIMain, restarting the
   	    // engine if it was stopped.
   	    if (app.isAudioEngineInitialized && app.Engine != null) {
   	    	if (!app.isEngineStarted) {
   	    		app.startEngine();
   	    	}
   	    	
           	Intent intent = new Intent(this, UIMain.class);
           	this.startActivity(intent);
   	    }
   	    else if (isCompleted) {
   	    	if (!app.isAudioEngineInitialized && (loadTask == null || loadTask.isErrorShown() || loadTask.missingFiles.size() != 0)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");
                StringBuilder errorStr = new StringBuilder();
                for (String s : loadTask.missingFiles) {
                	errorStr.append(s);
                	errorStr.append("\t");
                }
                alertDialog.setMessage("Missing files:" + errorStr.toString());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
   	    	}
   	    	else {
		    	app.isAudioEngineInitialized = true;
	    		Log.d("LOAD", "COMPLETED.");
   	    	
   	    		Intent intent = new Intent(this, UIMain.class);
   	    		startActivity(intent);
   	    	}
	    }
	    else
      	if (!loadTask.isRunning()) {
      		loadTask.start();
      	}
	}
}
