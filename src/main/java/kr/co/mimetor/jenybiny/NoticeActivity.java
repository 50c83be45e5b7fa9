/*
 * Shows a dimmed notice window that closes only through its confirm button or the result of
 * permission request 2020. Both paths store today's date string under notice_confirm, set
 * RESULT_OK and finish with a fade.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NoticeActivity extends AppCompatActivity {
		private Context context;
		private void confirmNotice(){
			Prefs.putString(context,"notice_confirm", AppUtils.getTodayDateString());
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.noani,R.anim.fade_out);
		}
		@Override
		public void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
				lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				// Dims the screen behind by 0.30, on a scale from 0 for no dimming to 1 for fully
				// dark.
				lpWindow.dimAmount = 0.30f;
				getWindow().setAttributes(lpWindow);
				getWindow().setWindowAnimations(android.R.style.Animation_Toast);
				setContentView(R.layout.activity_notice);
				context = this;
				TextView txtLine3 = findViewById(R.id.notice_line3);
				// The third line's format string takes the app name as its argument.
				txtLine3.setText( String.format(getString(R.string.notice_line_sub3),getString(R.string.app_name)) );

				Button confirmBtn = findViewById(R.id.confirmBtn);
				confirmBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								confirmNotice();
						}
				});

		}

		/**
		 * Back does nothing, so the notice cannot be dismissed without confirming.
		 */
		@Override
		public void onBackPressed() {

		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				// For request 2020 the grant result is not acted on: granted, denied and cancelled
				// (empty arrays) all confirm the notice.
				switch (requestCode) {
						case 2020: {
								// If request is cancelled, the result arrays are empty.
								if (grantResults.length > 0) {
										switch(grantResults[0]){
												case PackageManager.PERMISSION_DENIED:
												case PackageManager.PERMISSION_GRANTED:
												default:
													break;
										}
								}
								confirmNotice();
								break;
						}
				}
		}

		@Override
		protected void onPause() {
				super.onPause();
		}
}
