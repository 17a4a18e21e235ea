/*
 * Runs a startup flow that gates the launch runnable behind asset extraction and an update check.
 * After permissions are granted, bundled asset archives are unzipped with a bottom progress
 * dialog, and then Hotfix.checkVersion drives choice dialogs, a mobile-data prompt, progress
 * updates and the eventual launch. Callbacks that may come from worker threads post Messages to
 * the single handler, whose what code picks the stage text; dialogs are shown through
 * runOnUiThread. The static flags isChoosing, isUpdating and status4GChoose are shared by all
 * callbacks so that only one choice dialog and one update run at a time. A wake lock is held
 * between onResume and onPause.
 */
package com.zenmerel.sdklibs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.linxun.sdklibs.R;
import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;
import com.zenmerel.boan.pub.u3d.UnityActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseActivity extends UnityActivity {
	protected final String TAG = "BaseActivity";
	/**
	 * Mobile-data prompt state used by PromptUse4G: 0 means not yet shown, 1 means shown and
	 * awaiting an answer, 2 means answered or the update has started. Being static, it keeps its
	 * value across activity instances in the same process.
	 */
	private static int status4GChoose;
	/**
	 * Set once by StartUpdate and cleared by noUpgradePatch; while true, showDialog skips the
	 * choice dialog and goes straight to PromptUse4G.
	 */
	private static boolean isUpdating = false;
	/**
	 * Guards the Hotfix init callback so that a repeated init call does not stack a second choice
	 * dialog; it is cleared when a choice is made or an update starts.
	 */
	private static boolean isChoosing = false;

	/**
	 * Launch runnable received in authorizedAfter; it stays null until then, and every path that
	 * dismisses or postpones the update calls it.
	 */
	private Runnable startUnity = null;
	/**
	 * These progress views are bound only by addZipView, and the handler dereferences them, so a
	 * progress message must not arrive before addZipView has run.
	 */
	private ProgressBar progressBar = null;
	private TextView stageText = null;
	private TextView fileNameText = null;
	private TextView doneText = null;
	private TextView totalText = null;
	private TextView textView5 = null;
	private Dialog dialog = null;
	private AlertDialog dialog_4g = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Set when the status is FORCES_HOTFIX; showDialog then makes its first button return without
	 * exiting.
	 */
	private boolean isFORCES_HOTFIX = false;

	/**
	 * Looks up a string resource by name at runtime. An unknown name gives id 0 from
	 * getIdentifier, and getString(0) then throws Resources.NotFoundException.
	 */
	private String getStringByName(String key) {
		Resources resources = this.getResources();
		String packageName = getPackageName();
		int id = resources.getIdentifier(key, "string", packageName);
		return resources.getString(id);
	}

	/**
	 * The Toast is posted to the UI thread because netWorkStatus can be called off the main
	 * thread.
	 */
	private void doNetWorkStatus(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Created during construction on the main thread, so this handler uses the main looper and all
	 * view updates below run on the UI thread. what codes: 0 bundled unzip, 2 download, 3 hotfix
	 * unzip, 4 validate, 7 delete, 8 extract, 9 merge, -1 start the version check.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				Bundle data = msg.getData();
				int currentNum = data.getInt("currentNum");
				int total = data.getInt("total");
				String name = data.getString("name");
				progressBar.setMax(total);
				progressBar.setProgress(currentNum);
				fileNameText.setText(filterFileNameByPath(name));
				// Bytes are turned into whole MiB by integer division, for example 5,767,168 /
				// 1024 / 1024 = 5; anything under 1 MiB shows as 0.
				int size = total / 1024 / 1024;
				stageText.setText(getStringByName("LX_Hotfix_Message_Now_UnZIP_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_UnZIP_Source")
						.replace("{TOTAL}", String.valueOf(currentNum / 1024 / 1024)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Byte_Size")
						.replace("{TOTAL}", String.valueOf(size)));
			}
			if (msg.what == 2) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				int content = data.getInt("content");
				int total = data.getInt("total");

				progressBar.setMax(total);
				progressBar.setProgress(content);
				fileNameText.setText(filterFileNameByPath(name));
				int size = total / 1024 / 1024;

				// Float division keeps the fraction, for example content 3,000,000 of total
				// 12,000,000 gives 25.00; the result is capped at 100 before it is formatted to
				// two decimals.
				float percent = content / (float) total * 100;
				if (percent > 100) {
					percent = 100;
				}
				String percentText = String.format("%.2f", percent);
				stageText.setText(getStringByName("LX_Hotfix_Message_Now_Download_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_Download_Source")
						.replace("{TOTAL}", percentText + "%"));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Byte_Size")
						.replace("{TOTAL}", String.valueOf(size)));

			}
			if (msg.what == 3) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				int content = data.getInt("content");
				int total = data.getInt("total");
				progressBar.setMax(total);
				progressBar.setProgress(content);
				fileNameText.setText(filterFileNameByPath(name));

				stageText.setText(getStringByName("LX_Hotfix_Message_Now_UnZIP_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_UnZIP_Source")
						.replace("{TOTAL}", String.valueOf(content / 1024 / 1024)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Byte_Size")
						.replace("{TOTAL}", String.valueOf(total / 1024 / 1024)));

			}
			// Validation only changes the text; the progress bar keeps its last max and progress.
			if (msg.what == 4) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				LogUtil.d("name:"+name);
				int content = data.getInt("content");
				int total = data.getInt("total");
				fileNameText.setText(filterFileNameByPath(name));
				stageText.setText(getStringByName("LX_Hotfix_Message_Now_Check_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_Check_Source")
						.replace("{TOTAL}", String.valueOf(content / 1024 / 1024)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Byte_Size")
						.replace("{TOTAL}", String.valueOf(total / 1024 / 1024)));

			}
			// For delete, extract and merge, content and total are shown unscaled and use the size
			// string rather than the byte-size string.
			if (msg.what == 7) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				int content = data.getInt("content");
				int total = data.getInt("total");
				progressBar.setMax(total);
				progressBar.setProgress(content);
				fileNameText.setText(filterFileNameByPath(name));

				stageText.setText(getStringByName("LX_Hotfix_Message_Now_Delete_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_Delete_Source")
						.replace("{TOTAL}", String.valueOf(content)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Size")
						.replace("{TOTAL}", String.valueOf(total)));

			}
			if (msg.what == 8) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				int content = data.getInt("content");
				int total = data.getInt("total");
				progressBar.setMax(total);
				progressBar.setProgress(content);
				fileNameText.setText(filterFileNameByPath(name));
				stageText.setText(getStringByName("LX_Hotfix_Message_Now_Extract_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_Extract_Source")
						.replace("{TOTAL}", String.valueOf(content)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Size")
						.replace("{TOTAL}", String.valueOf(total)));

			}
			if (msg.what == 9) {
				Bundle data = msg.getData();
				String name = data.getString("name");
				int content = data.getInt("content");
				int total = data.getInt("total");
				progressBar.setMax(total);
				progressBar.setProgress(content);
				fileNameText.setText(filterFileNameByPath(name));

				stageText.setText(getStringByName("LX_Hotfix_Message_Now_Composition_Source"));
				doneText.setText(getStringByName("LX_Hotfix_Message_Had_Composition_Source")
						.replace("{TOTAL}", String.valueOf(content)));
				totalText.setText(getStringByName("LX_Hotfix_Message_All_Source_Size")
						.replace("{TOTAL}", String.valueOf(total)));
			}
			// Posted by the unzip progress finish callback, so the version check starts only after
			// the bundled archives are extracted.
			if (msg.what == -1) {
				Hotfix.getInstance().checkVersion(BaseActivity.this, new HotfixCallBack() {
					@Override
					public void init(final Status status, Context context, final Type type, final Runnable runnable, long size, boolean outOfSpace) {
						LogUtil.d("更新初始化init" + type + ">>>>>>:" + size);
						// A second init call while a choice is pending is ignored; the flag is
						// cleared by the dialog buttons, showDialog or StartUpdate.
						if (isChoosing)
							return;
						isChoosing = true;
						// Sizes under 1 MiB are raised to exactly 1 MiB so the message never says
						// 0; for example 300,000 becomes 1,048,576 and shows as 1.
						if (size / 1024 / 1024 < 1) {
							size = 1024 * 1024;
						}
						// Forced statuses pass isForse true and optional ones pass false.
						// FORCES_HOTFIX passes an empty first-button label, while
						// TEST_FORCES_HOTFIX labels it as exit. Any other status shows no dialog.
						switch (status) {
							case FORCES_HOTFIX:
								isFORCES_HOTFIX = true;
								LogUtil.d("FORCES_HOTFIX");
								showDialog(getStringByName("LX_Dialog_Title_Have_Update"), getStringByName("LX_Dialog_Message_Update_Now").replace("{TOTAL}", String.valueOf(size / 1024 / 1024)), "", getStringByName("LX_Dialog_Button_Update_Now"), type, true, runnable);
								break;
							case OPTIONAL_HOTFIX:
								LogUtil.d("OPTIONAL_HOTFIX");
								showDialog(getStringByName("LX_Dialog_Title_Have_Update"), getStringByName("LX_Dialog_Message_Update_Now").replace("{TOTAL}", String.valueOf(size / 1024 / 1024)), getStringByName("LX_Dialog_Button_Next_Update"), getStringByName("LX_Dialog_Button_Update_Now"), type, false, runnable);
								break;
							case TEST_FORCES_HOTFIX:
								LogUtil.d("TEST_FORCES_HOTFIX");
								showDialog(getStringByName("LX_Dialog_Title_Have_Update"), getStringByName("LX_Dialog_Message_Update_Now").replace("{TOTAL}", String.valueOf(size / 1024 / 1024)), getStringByName("LX_Dialog_Button_Exit_Game"), getStringByName("LX_Dialog_Button_Update_Now"), type, true, runnable);
								break;
							case TEST_OPTIONAL_HOTFIX:
								LogUtil.d("TEST_OPTIONAL_HOTFIX");
								showDialog(getStringByName("LX_Dialog_Title_Have_Update"), getStringByName("LX_Dialog_Message_Update_Now").replace("{TOTAL}", String.valueOf(size / 1024 / 1024)), getStringByName("LX_Dialog_Button_Next_Update"), getStringByName("LX_Dialog_Button_Update_Now"), type, false, runnable);
								break;
						}
					}

					@Override
					public void progress(final Type type, final String name, final int content, final int total) {
						// Message.obtain(handler) sets the target so that sendToTarget queues the
						// message on the main looper. Each Type is mapped to the what code that
						// the handler reads. Types not listed here send nothing.
						Message msg = Message.obtain(handler);
						switch (type) {
							case FILE_VALIDATE:
								msg.what = 4;
								Bundle data = new Bundle();
								data.putString("name", name);
								data.putInt("content", content);
								data.putInt("total", total);
								msg.setData(data);
								msg.sendToTarget();
								break;
							case RESOURCE_UN_ZIP:
								LogUtil.d("<<<<<<解压>>>>>");
								msg.what = 3;
								Bundle data3 = new Bundle();
								data3.putString("name", name);
								data3.putInt("content", content);
								data3.putInt("total", total);
								msg.setData(data3);
								msg.sendToTarget();
								break;
							case DOWNLOAD:
								LogUtil.d("<<<<<<下载>>>>>>>");
								msg.what = 2;
								Bundle data2 = new Bundle();
								data2.putString("name", name);
								data2.putInt("content", content);
								data2.putInt("total", total);
								msg.setData(data2);
								msg.sendToTarget();
								break;
							case DEL_RESOURCE:
								msg.what = 7;
								Bundle data7 = new Bundle();
								data7.putString("name", name);
								data7.putInt("content", content);
								data7.putInt("total", total);
								msg.setData(data7);
								msg.sendToTarget();
								break;
							case EXTRACT_ZIP:
								msg.what = 8;
								Bundle data8 = new Bundle();
								data8.putString("name", name);
								data8.putInt("content", content);
								data8.putInt("total", total);
								msg.setData(data8);
								msg.sendToTarget();
								break;
							case MERGE_APK:
								LogUtil.d("正在合成资源");
								msg.what = 9;
								Bundle data9 = new Bundle();
								data9.putString("name", name);
								data9.putInt("content", content);
								data9.putInt("total", total);
								msg.setData(data9);
								msg.sendToTarget();
								break;
						}

					}

					@Override
					public void noUpgradePatch() {
						isUpdating = false;
						LogUtil.d("没有更新");
						if (dialog != null) {
							dialog.dismiss();
							LogUtil.d(">>>>>>>>>>移除界面>>>>>>>>>>>>>>");
						}
						runOnUiThread(startUnity);
						LogUtil.d("start  Unity");
					}

					@Override
					public void diskOutOfSpace(long requiredSpace) {
						// Shares the disk-space dialog with the unzip path; the long is narrowed
						// to int before it is shown.
						showDiskOfSpace((int) requiredSpace);
					}

					@Override
					public void crc32Fail(final Runnable runnable) {
						LogUtil.d("crc32Fail");
						if (dialog != null) {
							dialog.dismiss();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog_4g = new AlertDialog.Builder(BaseActivity.this)
										.setCancelable(false)
										.setMessage(getStringByName("LX_Dialog_Message_Again_Download"))
										.setPositiveButton(getStringByName("LX_Dialog_Button_Exit_Game"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												BaseActivity.this.finish();
												// finish alone would leave the process running;
												// System.exit ends it at once.
												System.exit(0);
											}
										}).setNegativeButton(getStringByName("LX_Dialog_Button_Again_Download"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												runnable.run();
											}
										}).show();
							}
						});
					}

					@Override
					public void error(Throwable e) {
						if (e != null) {
							e.printStackTrace();
						}
					}

					@Override
					public void netWorkStatus(Type type) {
						LogUtil.d("netWorkStatus" + type);
						// Only NETWORK_DISCONNECTED gives feedback; all other types are logged
						// only.
						switch (type) {
							case NETWORK_DISCONNECTED:
								doNetWorkStatus(getStringByName("LX_Toast_NetWork_Disconnected"));
								break;
						}
					}

					@Override
					public void toMarket(final Runnable runnable, final Status status) {
						LogUtil.d("toMarket" + status);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (status == Status.TEST_OPTIONAL_MARKET) {
									new AlertDialog.Builder(BaseActivity.this)
											.setCancelable(false)
											.setTitle(getStringByName("LX_Dialog_Title_Have_Update"))
											.setMessage(getStringByName("LX_Dialog_Message_Market_Update"))
											.setPositiveButton(getStringByName("LX_Dialog_Button_Next_Update"), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													startUnity.run();
													LogUtil.d(BaseActivity.this.getPackageCodePath());
												}
											}).setNegativeButton(getStringByName("LX_Dialog_Button_Go_Now"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											runnable.run();
										}
									})
											.create().show();
								} else if (status == Status.OPTIONAL_MARKET) {
									new AlertDialog.Builder(BaseActivity.this)
											.setCancelable(false)
											.setTitle(getStringByName("LX_Dialog_Title_Have_Update"))
											.setMessage(getStringByName("LX_Dialog_Message_Market_Update"))
											.setPositiveButton(getStringByName("LX_Dialog_Button_Next_Update"), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													startUnity.run();
													LogUtil.d(BaseActivity.this.getPackageCodePath());
												}
											}).setNegativeButton(getStringByName("LX_Dialog_Button_Go_Now"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											runnable.run();
										}
									})
											.create().show();
								} else if (status == Status.FORCES_MARKET || status == Status.TEST_FORCES_MARKET) {
									new AlertDialog.Builder(BaseActivity.this)
											.setCancelable(false)
											.setTitle(getStringByName("LX_Dialog_Title_Have_Update"))
											.setMessage(getStringByName("LX_Dialog_Message_Market_Update"))
											.setPositiveButton(getStringByName("LX_Dialog_Button_Exit_Game"), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													BaseActivity.this.finish();
													System.exit(0);
												}
											}).setNegativeButton(getStringByName("LX_Dialog_Button_Go_Now"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											runnable.run();
										}
									})
											.create().show();
								}
							}
						});

					}

					@Override
					public void backgroundFoundUpdate(final Runnable runnable, Status status) {
						// Only forced statuses react, with a non-cancelable dialog whose single
						// button runs the supplied runnable; optional statuses are ignored.
						switch (status) {
							case TEST_FORCES_HOTFIX:
							case FORCES_HOTFIX:
							case TEST_FORCES_MARKET:
							case FORCES_MARKET:
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(BaseActivity.this)
												.setCancelable(false)
												.setTitle(getStringByName("LX_Dialog_Title_Have_Update"))
												.setMessage(getStringByName("LX_Dialog_Message_Have_Update"))
												.setNegativeButton(getStringByName("LX_Dialog_Button_Update_Now"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														runnable.run();
													}
												}).show();
									}
								});
								break;
						}
					}
				});
			}
			// Returning false lets Handler.handleMessage run as well, and since it is not
			// overridden, that call does nothing.
			return false;
		}
	});

	/**
	 * Progress callback for extracting the bundled archives. init shows the progress dialog and
	 * starts the work, progress feeds what 0, and finish hands over to the version check.
	 */
	private SDKUtils.UnZipProgress progress = new SDKUtils.UnZipProgress() {
		@Override
		public void init(final Runnable runnable, int totalSize) {
			LogUtil.d("---init:");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addZipView();
				}
			});
			// The extraction runnable runs on its own thread so the UI thread stays free to draw
			// the progress updates.
			new Thread(runnable).start();
		}

		@Override
		public void progress(int currentNum, int total, String name) {
			Message msg = Message.obtain(handler);
			msg.what = 0;
			Bundle data = new Bundle();
			data.putInt("currentNum", currentNum);
			data.putInt("total", total);
			data.putString("name", name);
			msg.setData(data);
			msg.sendToTarget();
		}

		@Override
		public void diskOutOfSpace(int requiredSpace) {
			showDiskOfSpace(requiredSpace);
		}

		@Override
		public void error(Throwable e, String message) {
			// When e is null the message is dropped without being logged.
			if (e != null) {
				e.printStackTrace();
				LogUtil.d("错误：" + message);
			}
		}

		@Override
		public void finish(float cost) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			// Both the dismiss runnable (when called off the UI thread) and this message go onto
			// the main looper in this order, so the dialog is closed before the what -1 branch
			// starts the check.
			Message msg = Message.obtain(handler);
			msg.what = -1;
			msg.sendToTarget();
		}
	};

	private String filterFileNameByPath(String name) {
		Matcher slashMatcher = Pattern.compile(".*/").matcher(name);
		name = slashMatcher.replaceAll("");
		if (name.length() == 0)
			return "";
		int size = name.length();
		if (size >= 50)
			return name.substring(size - 50, size);
		return name;
	}

	@Override
	public void permissions(Set permissions) {
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Override
	public void authorizedAfter(Runnable runnable) {
		startUnity = runnable;
		SDKUtils.unZip(this, bundledZipNames(), progress);
	}

	/**
	 * Non-cancelable. "Clear now" opens this app's settings page and leaves the process running,
	 * while cancel ends the process. requiredSpace is put into {TOTAL} without any unit
	 * conversion.
	 */
	private void showDiskOfSpace(final int requiredSpace) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle(getStringByName("LX_Dialog_Title_Disk_Space_Out"));
				builder.setMessage(getStringByName("LX_Dialog_Message_Space_Warm").replace("{TOTAL}", String.valueOf(requiredSpace)));
				builder.setPositiveButton(getStringByName("LX_Dialog_Button_Clear_Now"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotToAppDetailIntent();
					}
				})
						.setNegativeButton(getStringByName("LX_Dialog_Button_cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								System.exit(0);
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
		});

	}

	/**
	 * cancel labels the positive button and sure labels the negative one. If an update is already
	 * running, the dialog is skipped and the flow goes straight to PromptUse4G.
	 */
	private void showDialog(final String title, final String message, final String cancel, final String sure,
							final HotfixCallBack.Type type, final boolean isForse, final Runnable runnable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("7777");
				if (isUpdating) {
					isChoosing = false;
					PromptUse4G(type, isForse, runnable);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isChoosing = false;
						// With isForse and isFORCES_HOTFIX both set, the click only clears
						// isChoosing. Other forced cases exit the process, and optional ones
						// continue to the launch.
						if (isForse) {
							if (isFORCES_HOTFIX) {
								return;
							}
							BaseActivity.this.finish();
							System.exit(0);
						} else {
							dialog.dismiss();
							startUnity.run();
						}
					}
				})
						.setNegativeButton(sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PromptUse4G(type, isForse, runnable);
							}
						})
						.create()
						.show();
			}
		});
	}

	/**
	 * The prompt appears only for NETWORK_4G while status4GChoose is below 2. The first call moves
	 * 0 to 1 and shows the prompt, a repeat call at 1 returns, and either button moves it to 2.
	 * Any other type, or state 2, goes straight to StartUpdate.
	 */
	private void PromptUse4G(HotfixCallBack.Type type, boolean isForse, final Runnable runnable) {
		LogUtil.d("-----debug----PromptUse4G---");
		if (HotfixCallBack.Type.NETWORK_4G == type && status4GChoose < 2) {
			if (status4GChoose == 1)
				return;
			if (status4GChoose == 0) {
				status4GChoose = 1;
			}
			dialog_4g = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(getStringByName("LX_Dialog_Title_Mobile_data"))
					.setMessage(getStringByName("LX_Dialog_Message_Continue_Data"))
					.setPositiveButton(getStringByName(
							isForse ? "LX_Dialog_Button_Exit_Game" : "LX_Dialog_Button_cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							status4GChoose = 2;
							if (isForse) {
								dialog_4g = null;
								BaseActivity.this.finish();
								System.exit(0);
							} else {
								dialog.dismiss();
								dialog_4g = null;
								startUnity.run();
							}
						}
					}).setNegativeButton(getStringByName("LX_Dialog__Button_Continue_Download"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							status4GChoose = 2;
							StartUpdate(runnable);
							dialog_4g = null;

						}
					}).show();
		} else {
			StartUpdate(runnable);
		}
	}

	/**
	 * Only the first call sets isUpdating and shows the progress dialog, so later calls reuse it.
	 * Any pending dialog_4g is dismissed. The runnable then runs on the caller's thread, which is
	 * the UI thread when called from a dialog button.
	 */
	private void StartUpdate(Runnable runnable) {
		if (!isUpdating) {
			isChoosing = false;
			isUpdating = true;
			addZipView();
		}
		if (dialog_4g != null) {
			status4GChoose = 2;
			dialog_4g.dismiss();
		}
		runnable.run();
		LogUtil.d("555");
	}

	/**
	 * API 9 and above open the app-details screen for this package; older versions use the legacy
	 * InstalledAppDetails component with the package name as an extra. NEW_TASK is added to the
	 * intent.
	 */
	private void gotToAppDetailIntent() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
		}
		startActivity(intent);
	}

	/**
	 * Lists only the top level of assets and keeps names containing "assetbundles_android". If
	 * listing throws, the names found so far are returned, which is usually an empty list.
	 */
	private List<String> bundledZipNames() {
		List<String> zipNames = new ArrayList<>();
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
			for (String file : files) {
				if (file.contains("assetbundles_android"))
					zipNames.add(file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return zipNames;
	}


	/**
	 * Each call builds a new Dialog and replaces the dialog field, then rebinds every progress
	 * view by its tag. It must run on the UI thread.
	 */
	private void addZipView() {
		this.dialog = new Dialog(this, R.style.BottomDialog_Animation);
		View view = LayoutInflater.from(this).inflate(R.layout.hotfix_progress, null);
		dialog.setContentView(view);//将布局设置给Dialog
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		view.setLayoutParams(layoutParams);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
		dialog.show();
		dialog.setCancelable(false);
		progressBar = (ProgressBar) view.findViewWithTag("ProgressBar");
		stageText = (TextView) view.findViewWithTag("TextView_1");
		fileNameText = (TextView) view.findViewWithTag("TextView_2");
		doneText = (TextView) view.findViewWithTag("TextView_3");
		totalText = (TextView) view.findViewWithTag("TextView_4");
		textView5 = (TextView) view.findViewWithTag("TextView_5");
	}

	@Override
	protected void authorizedBefore() {
		super.authorizedBefore();
	}

	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		powerManager = (PowerManager) BaseActivity.this.getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onResume and onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
		// Not reference-counted, so one release undoes any number of acquires and the onResume and
		// onPause pair stays balanced.
		wakeLock.setReferenceCounted(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing when the activity pauses lets the screen dim again while the app is in the
		// background.
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock != null) {
			// Acquired with no timeout, so the screen stays on until the next onPause.
			wakeLock.acquire();
		}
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
