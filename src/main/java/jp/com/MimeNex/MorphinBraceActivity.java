/*
 * An Android activity that works as a sound toy. Two dial buttons step through six playback modes,
 * two action buttons play the selected mode's sounds with a picture in a dialog, and a play button
 * runs a two-press transformation sequence. Sounds are chained through MediaPlayer completion
 * listeners, so each clip starts the next step when it ends. The shared flag doing blocks dial and
 * action input while a sequence runs, and the listener that ends each sequence clears it. Players
 * are built in onStart and released in onStop, and onClick uses them, so input works only between
 * those two calls.
 */
package jp.com.MimeNex;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * One listener serves all five buttons and tells them apart by view id.
 */
public class MorphinBraceActivity extends Activity implements OnClickListener { 
	
	/**
	 * se_dial is the sample id that load returns. play needs it to pick the click sound.
	 */
	private SoundPool sp;
	private int se_dial;
	
	// ボタンの種類
	private final int DIAL_RIGHT = 0;
	/**
	 * Any value other than DIAL_RIGHT turns the dial left in changeDialImg.
	 */
	private final int DIAL_LEFT  = 1;
	
	// 再生するモードの種類
	private final int NAME_MODE     = 0;
	private final int CALL_MODE     = 1;
	private final int DRIVING_MODE  = 2;
	private final int ANALYZE_MODE  = 3;
	private final int WAZA_MODE     = 4;
	/**
	 * Modes 0 to 5 form a ring that the dial buttons walk. Both wrap checks in onClick and the
	 * menuN drawables (N = nMode + 1) assume SPECIAL_MODE is the highest value.
	 */
	private final int SPECIAL_MODE  = 5;
	
	// 再生中のモード
	private int				nMode = NAME_MODE;
	// ネームモード
	private MediaPlayer 	mp_name_mode = null;
	// 分析モード
	private MediaPlayer 	mp_analyze_mode;
	// 技モード
	private MediaPlayer     mp_waza_mode;
	// ボタン音
	private MediaPlayer 	mp_push1 = null;
	// コールモード
	private MediaPlayer 	mp_call_mode = null;
	// コール
	private MediaPlayer 	mp_call = null;
	// 駆動モード
	private MediaPlayer 	mp_drive = null;
	// morphinタイム
	private MediaPlayer 	mp_morphin_time = null;
	// 待機中
	private MediaPlayer 	mp_wait = null;
	// 変身
	private MediaPlayer 	mp_change = null;
	// スペシャルモード
	private MediaPlayer		mp_special_mode = null;
	// スペシャル
	private MediaPlayer		mp_special = null;
	
	// ダイアルボタン
	private ImageView right  = null;
	private ImageView left   = null;
	private ImageView gb_btn1 = null;
	private ImageView gb_btn2 = null;
	private ImageView change_btn = null;
	// 変身ダイアル
	private ImageView dial = null;
	// アニメーション
	private Dialog m_AnimDlg = null;
	// アニメーションイメージ
	private ImageView imageView = null;

	/**
	 * Shows the picture naming the selected mode. Each dial step changes it.
	 */
	private ImageView select_menu = null;
	
	// 処理中フラグ
	private boolean							doing        = false;
	// プレイボタン状態フラグ
	private boolean							bChangeState = false;
	// 技
	private int								nWazaKind = 0;
	// コール
	private int 							nCallState = 0;
	/**
	 * Set by doCallMode and shown as a toast by doCall, which runs after the call-mode clip ends.
	 */
	private String							strMsg = "";
	// 駆動モード
	private int 							nDriveState = 0;	
	/**
	 * nDriveKind1 to nDriveKind3 are per-vehicle picture counters, each cycling 0, 1, 2.
	 * nDriveState picks which counter is used.
	 */
	private int								nDriveKind1 = 0;
	private int								nDriveKind2 = 0; 
	private int								nDriveKind3 = 0; 
	// スペシャルモード
	private int								nSpecialState = 0;
	// ダイアル状態
	private int 							nDialState = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // ステータスバー削除
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトルバー削除
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must follow requestWindowFeature, which the platform rejects once content has been set.
        setContentView(R.layout.main);
        // Looks up views by id, so it needs the layout inflated on the line above.
        setLayout();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Made here, and not in onCreate, because onStop releases them and onCreate does not run
    	// again when the user comes back.
    	// Up to eight dial click sounds can overlap.
    	sp = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    	// load returns the id at once while decoding goes on in the background.
    	se_dial  = sp.load(this, R.raw.dial, 1);
    	
        // mp_call, mp_drive, mp_special and mp_wait are not made here. They are created each time
        // they are used.
        mp_name_mode    = MediaPlayer.create(this, R.raw.gobusters);
        mp_analyze_mode = MediaPlayer.create(this, R.raw.analyze_mode);
        mp_waza_mode    = MediaPlayer.create(this, R.raw.waza_mode);
    	mp_push1        = MediaPlayer.create(this, R.raw.button_push1);
    	mp_call_mode    = MediaPlayer.create(this, R.raw.call_mode);
    	mp_morphin_time = MediaPlayer.create(this, R.raw.mophin_time);
    	mp_change       = MediaPlayer.create(this, R.raw.change);
    	mp_special_mode = MediaPlayer.create(this, R.raw.special_mode);
    }
    
    /**
     * Each clickable button is routed to onClick. dial and select_menu only display pictures.
     */
    private void setLayout(){
        // 左ダイアルボタン
        left = findViewById(R.id.p202);
        left.setClickable(true);
        left.setOnClickListener(this);

        // 右ダイアルボタン
        right = findViewById(R.id.p205);
        right.setClickable(true);
        right.setOnClickListener(this);
        
        // ボタン1
        gb_btn1 = findViewById(R.id.p203);
        gb_btn1.setClickable(true);
        gb_btn1.setOnClickListener(this);

        // ボタン2
        gb_btn2 = findViewById(R.id.p204);
        gb_btn2.setClickable(true);
        gb_btn2.setOnClickListener(this);
        
        // 再生ボタン
        change_btn = findViewById(R.id.p206);
        change_btn.setClickable(true);
        change_btn.setOnClickListener(this);
        
        // 変身ダイアル
        dial = findViewById(R.id.morphinbrace);
        
        // モード名
        select_menu = findViewById(R.id.select_menu);
        
        // アニメーションダイアログ
        m_AnimDlg = new Dialog(this, R.style.DialogEffect);
        // Set before any content, as Window requires. The dialog's content is set again from
        // imageView each time it is shown.
        m_AnimDlg .requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A single ImageView is shared by all modes. Each path sets its picture on it and then
        // makes it the dialog's content.
        imageView = new ImageView(this);
        
    }

	@Override
	public void onClick(View v) {
		int nRscId;
		String strRscName;
		
        switch (v.getId()) {
        	// ボタン操作、ダイアル回転
        	case R.id.p202:
        		if( !doing ){
        			// Arguments are sound id, left and right volume 1, priority 0, loop 0 (play
        			// once) and rate 1 (normal speed).
        			sp.play(se_dial, 1, 1, 0, 0, 1);
        			changeDialImg(DIAL_LEFT);
        	        // Example: from NAME_MODE (0) a left turn wraps to SPECIAL_MODE (5) and shows
        	        // menu6. From 3 it goes to 2 and shows menu3.
        	        if( nMode == NAME_MODE )
        	        	nMode = SPECIAL_MODE;
        	        else
        	        	nMode--;
        			
        			strRscName = "menu" + String.valueOf(nMode+1);
        			// The drawable is resolved by name at runtime, so the menu1 to menu6 resources
        			// must exist with exactly those names.
        			nRscId = getResources().getIdentifier(strRscName ,"drawable", getPackageName());
        	        select_menu.setImageResource(nRscId);
        		}
        		break;

        	// ボタン
        	case R.id.p203:
        	case R.id.p204:
        		// The button sound plays first, and the mode's own sound starts from its
        		// completion listener below.
        		if( !doing ){
	        		// ボタン効果音
	        		mp_push1.start();
	        		
	        		// イメージセット
	        		switch( nMode ){
	        			// Only the name and waza modes show their picture now, while the button
	        			// sound plays. Call and drive modes show theirs in their helpers.
	        			case NAME_MODE:
	        				imageView.setImageResource(R.drawable.gobusters);
			        		m_AnimDlg.setContentView(imageView);
			        		m_AnimDlg.show();
	        				break;
	        				
	        				// 技の場合
	        			case WAZA_MODE:
	        				// nWazaKind alternates 0, 1. The first press shows waza_01, the second
	        				// waza_02, the third waza_01 again.
	        				switch( nWazaKind ){
	        					case 0:
				        			imageView.setImageResource(R.drawable.waza_01);
				        			break;
	        					case 1:
				        			imageView.setImageResource(R.drawable.waza_02);
				        			break;
				        			
	        					default:
				        			break;
		        			}
	        				// イメージセット
	        				m_AnimDlg.setContentView(imageView);
	        				m_AnimDlg.show();
	        				// カウントアップ
	        				if( nWazaKind == 1 )
	        					nWazaKind = 0;
	        				else
	        					nWazaKind++;
	        				break;
	        		}

	        		// 再生終了リスナ
	        		mp_push1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        			public void onCompletion(MediaPlayer mediaPlayer) {
	        				doing = true;
	        				
	        				// モード別処理
	        				switch( nMode ){
	            				// ネームモード
	        					case NAME_MODE:
	        						mp_name_mode.start();
	        						mp_name_mode.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        				        	public void onCompletion(MediaPlayer mediaPlayer) {
	        							m_AnimDlg.dismiss();
	        				        	}
	        						});
	        						// doing is cleared right after start rather than at the clip's
	        						// end, so input reopens while the name clip plays. Only the
	        						// dialog waits for the end.
	        						doing        = false;
	        						
	        						break;
	        						
	        					// コールモード
	        					case CALL_MODE:
	        						// doing stays true here. The last listener in doCallMode's
	        						// chain clears it.
	        						doCallMode();
	        						break;

	        					// 駆動モード
	        					case DRIVING_MODE:
	        						doDriveMode();
	        						break;
	        						
	        					// 分析モード
	        					case ANALYZE_MODE:
	        						// Analyze mode shows no picture or dialog and frees input at
	        						// once.
	        						mp_analyze_mode.start();
	        						doing        = false;
	        						break;

	        					// 技モード
	        					case WAZA_MODE:
	        						mp_waza_mode.start();
	        						mp_waza_mode.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        				        	public void onCompletion(MediaPlayer mediaPlayer) {
	        				        		m_AnimDlg.dismiss();
	        				        	}
	        						});
	        						doing        = false;
	        						break;

	        					// スペシャルモード
	        					case SPECIAL_MODE:
	        						doSpecialMode();
	        						break;
	        				}
	        				
	        			}
	        		});
        		}
        		break;
        		
        	// Example: from SPECIAL_MODE (5) a right turn wraps to NAME_MODE (0) and shows menu1.
        	case R.id.p205:
        		if( !doing ){
        			sp.play(se_dial, 1, 1, 0, 0, 1);
        			changeDialImg(DIAL_RIGHT);
        	        if( nMode == SPECIAL_MODE )
        	        	nMode = NAME_MODE;
        	        else
        	        	nMode++;
        			
        			strRscName = "menu" + String.valueOf(nMode+1);
        			nRscId = getResources().getIdentifier(strRscName ,"drawable", getPackageName());
        	        select_menu.setImageResource(nRscId);
        		}
        		break;
        		
        	// 再生ボタン
        	case R.id.p206:
        		// The first press needs doing false. The second is accepted while doing is true
        		// because bChangeState is then true. bChangeState is set only after the first clip
        		// ends, so presses during that clip are ignored.
        		if( bChangeState || !doing ){
        			doing = true;
	        		// モフィンタイム
	        		if( !bChangeState ){
						mp_morphin_time.start();

						imageView.setImageResource(R.drawable.lets_morphin);
		        		m_AnimDlg.setContentView(imageView);
		        		m_AnimDlg.show();
						
						// A new waiting player is created on every first press, in place of the last one.
						if( mp_wait != null )
							mp_wait.release();
						// A stopped MediaPlayer must be prepared again before it can restart, and
						// the second press stops this one. Making a fresh player on each first
						// press avoids that.
						mp_wait = MediaPlayer.create(this, R.raw.waiting);
	        		
		        		// 再生終了リスナ
		        		mp_morphin_time.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        			public void onCompletion(MediaPlayer mediaPlayer) {
		        				m_AnimDlg.dismiss();

		        				// 待機中
		        				mp_wait.start();
			    				// The waiting sound loops until the second press stops it.
			    				mp_wait.setLooping(true);
			    				bChangeState = true;
		        			}
		        		});
	        		} else {
	        			// Second press: stop the loop and play the change sound. Its listener
	        			// clears both flags, which returns the button to the first-press state.
	        			mp_wait.stop();
	        			mp_change.start();

						imageView.setImageResource(R.drawable.lets_morphin3);
		        		m_AnimDlg.setContentView(imageView);
		        		m_AnimDlg.show();
						
	        			mp_change.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        			public void onCompletion(MediaPlayer mediaPlayer) {
		                    	m_AnimDlg.dismiss();
		                    	bChangeState = false;
		        				doing = false;
		        			}
		        		});
	        		}
        		}
        		break;
        }	
	}
	
	// コールモード
	private void doCallMode(){
		// Picks one of fifteen call clips from the current second. Example: second 37 gives 37 %
		// 15 = 7, so clip call_8 plays with picture call_01 and the first message.
		Calendar  cl = Calendar.getInstance();
			
		// 現在の秒からコールを選択
		nCallState = cl.get(Calendar.SECOND) % 15;
		
		String strRscName = "call_" + String.valueOf(nCallState+1);
		int nRscId = getResources().getIdentifier(strRscName ,"raw", getPackageName());
		if( mp_call != null )
			mp_call.release();
		// mp_call must exist before its listener is set below. The previous player is released
		// first so that only one call player is held at a time.
		mp_call = MediaPlayer.create(this, nRscId);
		
		// イメージセット
		switch( nCallState ){
			case 0:
			case 5:
			case 7:
			case 9:
			case 13:
    			imageView.setImageResource(R.drawable.call_01);
    			strMsg = "Rider Punch";
    			break;

			case 2:
			case 4:
			case 6:
			case 11:
			case 12:
    			imageView.setImageResource(R.drawable.call_02);
    			strMsg = "Rider Kick";
    			break;

			case 1:
			case 3:
			case 8:
			case 10:
			case 14:
    			imageView.setImageResource(R.drawable.call_03);
    			strMsg = "Cyclotron Finish";
    			break;
    			
			default:
    			break;
		}
		
		// Chain: the call-mode clip plays, doCall then starts mp_call with the dialog and toast,
		// and mp_call's end clears doing and closes the dialog.
		mp_call_mode.start();
		
		// 再生終了リスナ
		mp_call_mode.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				doCall();
			}
		});

		// 再生終了リスナ
		mp_call.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				doing = false;
				m_AnimDlg.dismiss();
			}
		});
	}

	/**
	 * Runs when mp_call_mode ends. It uses the picture and strMsg that doCallMode set.
	 */
	private void doCall(){
		mp_call.start();
		m_AnimDlg.setContentView(imageView);
		m_AnimDlg.show();
		Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
	}
	

	// 駆動モード
	private void doDriveMode(){
		// nDriveState stays in 0 to 2, so every call takes one of the cases below and gives
		// mp_drive a new player before start.
		if( mp_drive != null )
			mp_drive.release();
		switch( nDriveState ){
			// チーター
			case 0:
				// Example: the first drive press shows ride_cb01cheetah with the cheetah sound.
				// The fourth press comes back to state 0 with nDriveKind1 at 1 and shows ride_01.
				switch(nDriveKind1){
					case 0:
						imageView.setImageResource(R.drawable.ride_cb01cheetah);
						break;
					case 1:
						imageView.setImageResource(R.drawable.ride_01);
						break;
					case 2:
						imageView.setImageResource(R.drawable.ride_cb01cheetahb);
						break;
				}
				// 効果音
				mp_drive = MediaPlayer.create(this, R.raw.drive_cheetah);
				
				// カウントアップ
				if( nDriveKind1 == 2 )
					nDriveKind1 = 0;
				else
					nDriveKind1++;
				
				break;
				
			// ゴリラ
			case 1:
				switch(nDriveKind2){
					case 0:
						imageView.setImageResource(R.drawable.ride_gt02gorilla);
						break;
					case 1:
						imageView.setImageResource(R.drawable.ride_02);
						break;
					case 2:
						imageView.setImageResource(R.drawable.ride_gt02gorillab);
						break;
				}
				// 効果音
				mp_drive = MediaPlayer.create(this, R.raw.drive_gorilla);
				
				// カウントアップ
				if( nDriveKind2 == 2 )
					nDriveKind2 = 0;
				else
					nDriveKind2++;
				
				break;
				
			// ラビット
			case 2:
				switch(nDriveKind3){
					case 0:
						imageView.setImageResource(R.drawable.ride_rh03rabbit);
						break;
					case 1:
						imageView.setImageResource(R.drawable.ride_03);
						break;
					case 2:
						imageView.setImageResource(R.drawable.ride_rh03rabbitb);
						break;
				}
				// 効果音
				mp_drive = MediaPlayer.create(this, R.raw.drive_rabbit);
				
				// カウントアップ
				if( nDriveKind3 == 2 )
					nDriveKind3 = 0;
				else
					nDriveKind3++;
				
				break;
		}
		
		m_AnimDlg.setContentView(imageView);
		m_AnimDlg.show();
		
		// Started after the dialog is shown. Its completion closes the dialog and frees input.
		mp_drive.start();
		
		// 再生終了リスナ
		mp_drive.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				doing = false;
				m_AnimDlg.dismiss();
			}
		});
		
		// カウントアップ
		if( nDriveState == 2 )
			nDriveState = 0;
		else
			nDriveState++;
	}

	// スペシャルモード
	private void doSpecialMode(){
		// Picks one of seven clips from the current second. Example: second 20 gives 20 % 7 = 6,
		// so special_7 plays. This mode shows no picture.
		Calendar  cl = Calendar.getInstance();
			
		// 現在の秒からスペシャルを選択
		nSpecialState = cl.get(Calendar.SECOND) % 7;
		
		String strRscName = "special_" + String.valueOf(nSpecialState+1);
		int nRscId = getResources().getIdentifier(strRscName ,"raw", getPackageName());
		if( mp_special != null )
			mp_special.release();
		mp_special = MediaPlayer.create(this, nRscId);
		
		mp_special_mode.start();
		
		// 再生終了リスナ
		mp_special_mode.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				mp_special.start();
			}
		});

		// 再生終了リスナ
		mp_special.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				doing = false;
			}
		});
	}
	
	// ダイアル画像変更
	private void changeDialImg(int nDial){
		// 右回転
		if( nDial  == DIAL_RIGHT ){
			// nDialState stays in 1..4 and wraps in both directions. With four dial images for six
			// modes, the picture does not tell which mode is selected.
			if( nDialState == 4 )
				nDialState = 1;
			else
				nDialState++;
		} else {
			if( nDialState == 1 )
				nDialState = 4;
			else
				nDialState--;
		}
		
		// 変身グッズ差し替え
		switch(nDialState){
			// nDialState is only ever 1 to 4, so exactly one case matches.
			case 1:
				dial.setImageResource(R.drawable.morphinbrace);
				break;
				
			case 2:
				dial.setImageResource(R.drawable.morphinbrace2);
				break;

			case 3:
				dial.setImageResource(R.drawable.morphinbrace3);
				break;
				
			case 4:
				dial.setImageResource(R.drawable.morphinbrace4);
				break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// A sequence cut short here never ends, so input and the play button are freed for the return.
		doing        = false;
		bChangeState = false;
		
    	// 再生終了
		if( mp_name_mode != null ){
			// Each player is stopped, released and set to null. The null checks also cover players
			// never created, since mp_call, mp_drive, mp_special and mp_wait exist only after
			// first use.
			mp_name_mode.stop();
			mp_name_mode.release();
			mp_name_mode = null;
		}

		if( mp_analyze_mode != null ){
			mp_analyze_mode.stop();
			mp_analyze_mode.release();
			mp_analyze_mode = null;
		}

		if( mp_waza_mode != null ){
			mp_waza_mode.stop();
			mp_waza_mode.release();
			mp_waza_mode = null;
		}

		if( mp_push1 != null ){
			mp_push1.stop();
			mp_push1.release();
			mp_push1 = null;
		}

		if( mp_call_mode != null ){
			mp_call_mode.stop();
			mp_call_mode.release();
			mp_call_mode = null;
		}

		if( mp_call != null ){
			mp_call.stop();
			mp_call.release();
			mp_call = null;
		}
		
		if( mp_drive != null ){
			mp_drive.stop();
			mp_drive.release();
			mp_drive = null;
		}
		
		if( mp_morphin_time != null ){
			mp_morphin_time.stop();
			mp_morphin_time.release();
			mp_morphin_time = null;
		}
		
		if( mp_wait != null ){
			mp_wait.stop();
			mp_wait.release();
			mp_wait = null;
		}
		
		if( mp_change != null ){
			mp_change.stop();
			mp_change.release();
			mp_change = null;
		}
		
		if( mp_special_mode != null ){
			mp_special_mode.stop();
			mp_special_mode.release();
			mp_special_mode = null;
		}
		
		if( mp_special != null ){
			mp_special.stop();
			mp_special.release();
			mp_special = null;
		}
		
		// Dropped entirely, since onStart builds a new SoundPool and reloads the click.
		sp.release();
	}
}
