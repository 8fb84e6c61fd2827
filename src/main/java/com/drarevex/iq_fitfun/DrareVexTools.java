/*
 * Static helpers that size text, icons, images and tables for the current screen and drive view
 * animations. getTextScale has to run first: it derives textscale and iconscale from screen
 * density and width, and the adjust and format methods multiply view sizes by those shared static
 * values. getSize reads display dimensions by reflection and subtracts actionBarHeight.
 * getTextScale, hasDisplayRoomForActionbar and getScaledImage all measure the screen through it.
 * The bitmap helpers share the static bm and bmd fields rather than local variables.
 */
package com.drarevex.iq_fitfun;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class DrareVexTools {
	/**
	 * Holds the last drawable built by getScaledImage; that method returns it again when handed a
	 * null bitmap.
	 */
	static BitmapDrawable bmd;
	/**
	 * Scratch bitmap reused by the bitmap helpers and set back to null after each use.
	 */
	static Bitmap bm;
	static AssetManager mAsset;
	/**
	 * textscale and iconscale are set only by getTextScale and stay 0 until it runs, so scaling a
	 * view before then would shrink it to zero size.
	 */
	static float textscale = 0;
	static float iconscale = 0;
	static long runtimeStart = 0;
	
	/**
	 * Subtracted from every height that getSize reports.
	 */
	static int actionBarHeight = 0;

	public static void setAssetManager (AssetManager asset) {
		mAsset = asset;
	}
	
	/**
	 * Densities of 120 dpi or less, and of 240 dpi and up, pick fixed multipliers of
	 * scaledDensity. Only densities from 121 to 239 fall through to the width bands. For example,
	 * a 160 dpi display with scaledDensity 1.0 and a 1024x600 landscape screen gives x_dp 600,
	 * which lands in the under-630 band with textscale 1.0 and iconscale 0.7.
	 */
	public static void getTextScale(Resources res, WindowManager wm) {
		// resolution independent values
		Display display = wm.getDefaultDisplay();
		int x = getSize(display, false).x;
		int y = getSize(display, false).y;

		float ratio = ((float)y)/((float)x);
		float x_dp = 0;

		// In landscape, ratio times x over scaledDensity equals y over scaledDensity, so x_dp is
		// always the shorter side in scaled units.
		if (x <= y) {
			x_dp = ((float)x) / res.getDisplayMetrics().scaledDensity;
		}
		else {
			float x_temp = ((float)x) / res.getDisplayMetrics().scaledDensity;
			x_dp = ratio*x_temp;
		}

		if (res.getDisplayMetrics().densityDpi <= 120) {
			textscale = res.getDisplayMetrics().scaledDensity*2.0f;
			iconscale = res.getDisplayMetrics().scaledDensity*0.65f;
		} else
			if (res.getDisplayMetrics().densityDpi >= 480) {
				textscale = res.getDisplayMetrics().scaledDensity*(0.165f);
				iconscale = res.getDisplayMetrics().scaledDensity*0.30f;
			} else
				if (res.getDisplayMetrics().densityDpi >= 320) {
					textscale = res.getDisplayMetrics().scaledDensity*(0.35f);
					iconscale = res.getDisplayMetrics().scaledDensity*0.35f;
				} else
					if (res.getDisplayMetrics().densityDpi >= 240) {
						textscale = res.getDisplayMetrics().scaledDensity*(0.55f);
						iconscale = res.getDisplayMetrics().scaledDensity*(0.55f);
					} else			
						if (x_dp < 320) {
							textscale = res.getDisplayMetrics().scaledDensity*(0.55f);
							iconscale = res.getDisplayMetrics().scaledDensity*0.6f;
						} else
							if (x_dp < 400) {
								textscale = res.getDisplayMetrics().scaledDensity*(0.65f);
								iconscale = res.getDisplayMetrics().scaledDensity*(0.625f);
							} else
								if (x_dp < 450) {
									textscale = res.getDisplayMetrics().scaledDensity*(0.80f);
									iconscale = res.getDisplayMetrics().scaledDensity*0.65f;
								} else					
									if (x_dp < 630) {
										textscale = res.getDisplayMetrics().scaledDensity*(1.0f);
										iconscale = res.getDisplayMetrics().scaledDensity*0.7f;
									} else
										if (x_dp < 790) {   
											textscale = res.getDisplayMetrics().scaledDensity*(1.5f);
											iconscale = res.getDisplayMetrics().scaledDensity*0.80f;
										} else
											if (x_dp < 1270) {
												textscale = res.getDisplayMetrics().scaledDensity*(2.5f);
												iconscale = res.getDisplayMetrics().scaledDensity*0.80f;
											} else {
												textscale = res.getDisplayMetrics().scaledDensity*(3.5f);
												iconscale = res.getDisplayMetrics().scaledDensity*1.0f;
											}
	}
	
	/**
	 * Below Ice Cream Sandwich only API levels 12 and 13 return true. From Ice Cream Sandwich on,
	 * the physical size in centimetres (pixels divided by dpi, times 2.54) must exceed 113 on
	 * either axis; a 1080-pixel side at 420 dpi is about 6.5 cm.
	 */
	public static Boolean hasDisplayRoomForActionbar(Resources res, WindowManager wm) {
		Boolean actionbar_enabled = false;
		Display display = wm.getDefaultDisplay();

		int x = getSize(display, false).x;
		int y = getSize(display, false).y;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				actionbar_enabled = true;
			}
		} else {
			float x_cm = (x/res.getDisplayMetrics().xdpi) * 2.54f;
			float y_cm = (y/res.getDisplayMetrics().ydpi) * 2.54f;
			if (x_cm > 113 || y_cm > 113) {
				actionbar_enabled = true;
			}
		}

		return actionbar_enabled;
	}
	
	/**
	 * Looks up Display.getRealSize or Display.getSize by name, so a missing method or a failed
	 * call drops to getWidth and getHeight instead.
	 */
	public static Point getSize(Display disp, boolean realSize) {
		final Point size = new Point();
		boolean worked = false;

		String methodName = realSize ? "getRealSize" : "getSize";
		try {
			Method m = Display.class.getMethod(methodName, Point.class);
			m.invoke(disp, size);
			worked = true;
		} catch (NoSuchMethodException ignored) {
		} catch (InvocationTargetException ignored) {
		} catch (IllegalArgumentException ignored) {
		} catch (IllegalAccessException ignored) {
		}

		// Fall back to the plain display dimensions
		if (!worked) {
			size.x = disp.getWidth();
			size.y = disp.getHeight();
		}
		
		// Runs after either branch, so every caller gets a height with actionBarHeight already
		// removed.
		size.y -= actionBarHeight;

		return size;
	}
	
	/**
	 * Returns true below Ice Cream Sandwich and whenever the reflective lookup or call fails, so
	 * false comes only from the platform reporting no permanent menu key.
	 */
	public static boolean hasPermanentMenuKey(ViewConfiguration vc) {
		Boolean hasMenuKey = false;
		Boolean worked = false;
		String methodName = "hasPermanentMenuKey";
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			return true;
		} else {
			try {
				Method m = ViewConfiguration.class.getMethod(methodName);
				hasMenuKey = (Boolean)m.invoke(vc);
				worked = true;
			} catch (NoSuchMethodException ignored) {
			} catch (InvocationTargetException ignored) {
			} catch (IllegalArgumentException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		}
		
		if (!worked) { //Don't know - so let's assume there is a permanent menu key
			return true;
		}
		
		return hasMenuKey;
	}
	
	/**
	 * Calls ActionBar.setHomeButtonEnabled by name; if the lookup or the call fails, the bar is
	 * left unchanged and nothing is reported.
	 */
	public static void setHomeButtonEnabled(ActionBar ab, Boolean enabled) {
		String methodName = "setHomeButtonEnabled";
		try {
			Method m = ActionBar.class.getMethod(methodName, boolean.class);
			m.invoke(ab, enabled);
		} catch (NoSuchMethodException ignored) {
		} catch (InvocationTargetException ignored) {
		} catch (IllegalArgumentException ignored) {
		} catch (IllegalAccessException ignored) {
		}
	}
	
	/**
	 * The size is multiplied only when the comic font is used, and it scales whatever size the
	 * view has now, so a second call on the same view multiplies again. The font is loaded from
	 * mAsset on every call, so setAssetManager must come first.
	 */
	public static void format_textviewtext(TextView tv, Boolean has_shadow, Boolean use_comicfont) {
		float txtSize = tv.getTextSize();
		if (use_comicfont) tv.setTextSize(textscale*txtSize);
		Typeface face = null;
		if (use_comicfont) {
			String font_path = "fonts/Comicv3.ttf";
			face=Typeface.createFromAsset(mAsset, font_path);
			tv.setTypeface(face);
		}
		if (has_shadow) tv.setShadowLayer(1.25f, 0.45f, 1, Color.BLACK);
		tv.invalidate();
	}

	/**
	 * Replaces any focus listener already on the view. On gaining focus the animation plays once
	 * plus 5 repeats and holds its end state; on losing focus it is detached from the view.
	 */
	public static void addFocusStateHandlerToView(final View iv, final Context ctx, final int anim_resId_hasFocus) {
		
		iv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Animation anim = AnimationUtils.loadAnimation(ctx, anim_resId_hasFocus);
					anim.reset();
					anim.setRepeatCount(5);
					anim.setFillAfter(true);
					v.setAnimation(anim);
					v.startAnimation(anim);
				} else {
					if (v.getAnimation()!=null) {
						v.setAnimation(null);	
					}
				}
			}
		});
	}
	
	/**
	 * The tag marks the view as already scaled, so later calls do nothing. Both the layout size
	 * and the image matrix are multiplied by iconscale.
	 */
	public static void adjustImageViewSize(ImageView iv) {
		// Skipped until laid out, as in adjustTableLayoutSize.
		if (iv.getTag()==null && iv.getWidth() > 0) {
			ViewGroup.LayoutParams frame = iv.getLayoutParams();
			frame.width = (int)(iv.getWidth() * iconscale);
			frame.height = (int)(iv.getHeight() * iconscale);
			iv.setLayoutParams(frame);
			Matrix matrix = new Matrix();
			matrix.postScale(iconscale,iconscale);
			iv.setImageMatrix(matrix);
			iv.setTag("image_scaled");
		}
	}
	
	/**
	 * Multiplies the laid-out size by both tlScale and iconscale; for example, width 400 with
	 * tlScale 1.2 and iconscale 0.7 becomes 336. The tag is set only once the width is non-zero,
	 * so a table not yet laid out is retried on later calls.
	 */
	public static void adjustTableLayoutSize(TableLayout tl, float tlScale) {
		if (tl.getTag()==null) {
			ViewGroup.LayoutParams frame = tl.getLayoutParams();
			if (tl.getWidth() > 0) {
				frame.width = (int)(tl.getWidth() * tlScale *iconscale);
				frame.height = (int)(tl.getHeight() * tlScale *iconscale);
				tl.setLayoutParams(frame);
				tl.setTag("table_layout_scaled");
			}
		}
	}    

	/**
	 * Decodes the resource afresh on each call, so repeated calls scale from the original size
	 * instead of compounding. createScaledBitmap runs without filtering.
	 */
	public static void adjustImageViewSize(ImageView iv, int res_id, float ivScale, Resources res) {
		bm = BitmapFactory.decodeResource(res, res_id);

		bm = Bitmap.createScaledBitmap(bm,(int)(bm.getWidth()*ivScale),
				(int)(bm.getHeight()*ivScale),false);

		iv.setImageBitmap(bm);
		bm = null;
	}
	
	/**
	 * Decodes the resource, passes the bitmap to getScaledImage to get a resized copy, then
	 * recycles the decoded original.
	 */
	public static Drawable getScaledImageFromResource(Context ctx, Resources res, int res_id) {
		bm = BitmapFactory.decodeResource(res, res_id);
		Drawable dw = getScaledImage(ctx, res, bm);
		bm.recycle();
		bm = null;
		return dw;
	}
	
	/**
	 * ctx must be an Activity, because it is cast to reach the window manager. A null bitmap skips
	 * the resize and returns whatever bmd last held, which may be null.
	 */
	public static Drawable getScaledImage(Context ctx, Resources res, Bitmap actualBitmap) {
		if (actualBitmap != null) {
			int width = actualBitmap.getWidth();
			int height = actualBitmap.getHeight();

			int screenWidth;
			Activity parent = (Activity) ctx;

			Display display = parent.getWindowManager().getDefaultDisplay();
			Point size = getSize(display, false);
			screenWidth = size.x;

			// scale to 35% of the screen width, keeping the aspect ratio
			float newWidth = (screenWidth * 35) / 100 ;

			// newWidth comes from integer division before it becomes a float. For example, screen
			// width 1080 gives 378, and a 200x100 bitmap then scales by 1.89 on both axes to
			// 378x189.
			float temp = (newWidth / width);
			float newHeight = temp * height;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height; 

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(actualBitmap, 0, 0, 
					width, height, matrix, true);
			bmd = new BitmapDrawable(res, resizedBitmap);
		}
		return bmd;
	}	
	
	/**
	 * Shorter strings get a larger increase over txtSizeSmall, from +10 under 9 characters down to
	 * none at 70 or more. For example, a 15-character string with txtSizeSmall 12 falls in the
	 * under-18 band and gets size 20.
	 */
	public static void adjustTextViewSize(TextView tv, String s, int txtSizeSmall) {
		if (s.length() < 9) {
			tv.setTextSize(txtSizeSmall+10);
		} else
			if (s.length() < 12) {
				tv.setTextSize(txtSizeSmall+9);
			} else
				if (s.length() < 18) {
					tv.setTextSize(txtSizeSmall+8);
				}
				else
					if (s.length() < 21) {
						tv.setTextSize(txtSizeSmall+7);
					} else
						if (s.length() < 23) {
							tv.setTextSize(txtSizeSmall+5);
						}
						else
							if (s.length() < 26) {
								tv.setTextSize(txtSizeSmall+4);
							}
							else
								if (s.length() < 29) {
									tv.setTextSize(txtSizeSmall+3);
								}
								else
									if (s.length() < 50) {
										tv.setTextSize(txtSizeSmall+2);
									}
									else
										if (s.length() < 70) {
											tv.setTextSize(txtSizeSmall+1);
										}
										else {
											tv.setTextSize(txtSizeSmall);
										}
	}

	/**
	 * Multiplies by 10 to the power of places, rounds half up with Math.round, then divides back:
	 * round(3.14159, 2) goes to 314.159, then 314, then 3.14. Negative places throw.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	/**
	 * Picks a multiplier from bands of description length, with portrait bands rising faster than
	 * landscape ones and forDEBUG adding a per-band extra. Lengths of 10 or less return 10 divided
	 * by the length, so 4 characters give 2.5. In landscape a length of exactly 11 matches no band
	 * and keeps the initial 1.0.
	 */
	public static double getLinesfactor(String description, Boolean is_landscape, Boolean forDEBUG) {
		double linesfactor = 1.0;

		if (is_landscape) {
			if (description.length() > 240) {
				linesfactor = 5.0;
				if (forDEBUG) linesfactor = linesfactor + 2.0;
			} else
				if (description.length() > 180) {
					linesfactor = 4.0;
					if (forDEBUG) linesfactor = linesfactor + 1.5;
				} else
					if (description.length() > 120) {
						linesfactor = 3.0;
						if (forDEBUG) linesfactor = linesfactor + 1.0;
					} else
						if (description.length() > 75) {
							linesfactor = 2.0;
							if (forDEBUG) linesfactor = linesfactor + 0.6;
						} else
							if (description.length() > 60) {
								linesfactor = 1.75;
								if (forDEBUG) linesfactor = linesfactor + 0.5;
							} else
								if (description.length() > 43) {
									linesfactor = 1.5;
									if (forDEBUG) linesfactor = linesfactor + 0.4;
								} else
									if (description.length() > 35) {
										linesfactor = 1.1;
										if (forDEBUG) linesfactor = linesfactor + 0.35;
									} else
										if (description.length() > 27) {
											linesfactor = 1.0;
											if (forDEBUG) linesfactor = linesfactor + 0.3;
										} else
											if (description.length() > 20) {
												linesfactor = 1.0;
												if (forDEBUG) linesfactor = linesfactor + 0.25;
											} else
												if (description.length() > 16) {
													linesfactor = 1.0;
													if (forDEBUG) linesfactor = linesfactor + 0.0;
												} else 
													if (description.length() > 11) {
														linesfactor = 1.0;
														if (forDEBUG) linesfactor = linesfactor + 0.0;
													} else
														if (description.length() <= 10) {
															linesfactor = 10.0/description.length();
															if (forDEBUG) linesfactor = linesfactor + 0.0;
														}
		} 
		else
		{
			if (description.length() > 240) {
				linesfactor = 6.0;
				if (forDEBUG) linesfactor = linesfactor + 3.0;
			} else
				if (description.length() > 180) {
					linesfactor = 5.0;
					if (forDEBUG) linesfactor = linesfactor + 2.0;
				} else
					if (description.length() > 150) {
						linesfactor = 5.0;
						if (forDEBUG) linesfactor = linesfactor + 1.5;
					} else
						if (description.length() > 120) {
							linesfactor = 4.0;
							if (forDEBUG) linesfactor = linesfactor + 1.0;
						} else
							if (description.length() > 90) {
								linesfactor = 3.5;
								if (forDEBUG) linesfactor = linesfactor + 0.95;
							} else
								if (description.length() > 70) {
									linesfactor = 3.0;
									if (forDEBUG) linesfactor = linesfactor + 0.9;
								} else
									if (description.length() > 60) {
										linesfactor = 2.5;
										if (forDEBUG) linesfactor = linesfactor + 0.85;
									} else
										if (description.length() > 52) {
											linesfactor = 2.0;
											if (forDEBUG) linesfactor = linesfactor + 0.8;
										} else
											if (description.length() > 40) {
												linesfactor = 2.0;
												if (forDEBUG) linesfactor = linesfactor + 0.75;
											} else										
												if (description.length() > 28) {
													linesfactor = 1.5;
													if (forDEBUG) linesfactor = linesfactor + 0.5;
												} else

													if (description.length() > 24) {
														linesfactor = 1.25;
														if (forDEBUG) linesfactor = linesfactor + 0.25;
													} else

														if (description.length() > 20) {
															linesfactor = 1.1;
															if (forDEBUG) linesfactor = linesfactor + 0.1;
														} else
															if (description.length() > 10) {
																linesfactor = 1.0;
																if (forDEBUG) linesfactor = linesfactor + 0.0;
															} else
																if (description.length() <= 10) {
																	linesfactor = 10.0/description.length();
																	if (forDEBUG) linesfactor = linesfactor + 0.0;
																}
		} 
		return linesfactor;
	}
	
	/**
	 * Starts at size 100 and steps down by one until measureText of text fits within width, so the
	 * result is the largest whole size at or below 100 that fits.
	 */
	public static void shrinkText(TextView t, int width, String text) {
		int tsize = 100;

		t.setTextSize(tsize);
		t.invalidate();
		while(t.getPaint().measureText(text) > width) {
			tsize--;
			t.setTextSize(tsize);
		}

		t.invalidate();
	}
	
	/**
	 * When is_resourcestring is set, each entry is treated as a string resource name and resolved
	 * before its length counts. The result is a run of 'n' characters one longer than the
	 * truncated average length, or two longer when that average is under 6: cat and horse total 8
	 * over 2 entries, average 4, giving nnnnnn. An empty list, or strings that are all empty, give
	 * an empty string.
	 */
	public static String getSampleString(ArrayList<String> arrayString, Context ctx, Boolean is_resourcestring) {
		int total_length = 0;
		
		for (String strg : arrayString) {
			if (is_resourcestring) {
				strg = ctx.getString(ctx.getResources().getIdentifier(strg, "string", ctx.getPackageName()));
			}
			total_length = total_length + strg.length();
		}
		
		int average_length = 0;
		String sample = "";
		
		if (total_length != 0 && arrayString.size() != 0) {
			if ((int)(((double)total_length) / arrayString.size()) < 6) {
				average_length = (int)(((double)total_length) / arrayString.size()) + 2;
			} else {
				average_length = (int)(((double)total_length) / arrayString.size()) + 1;
			}
			char[] chars = new char[average_length];
			Arrays.fill(chars, 'n');
			sample = new String(chars);
		}
		
		return sample;
	}
	
	/**
	 * A non-zero anim1_resId plays that animation and, when it ends, calls back with 0 so the
	 * second branch plays anim2_resId; fillAfter applies to both. Passing 0 first plays only the
	 * second animation, and a null view does nothing.
	 */
	public static void startAnimation(View v, int anim1_resId, final int anim2_resId, final Boolean fillAfter) {
		final View v_final = v;
		
		if (v != null)
			{
			Animation anim = null;
			
			if (anim1_resId != 0) {
				anim = AnimationUtils.loadAnimation(v.getContext(), anim1_resId);
				anim.setFillAfter(fillAfter);
				v.setAnimation(anim);
				
				// chain the second animation once the first one ends
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {
						startAnimation(v_final, 0, anim2_resId, fillAfter);
					} });
				
				v.startAnimation(anim);
			} else {
				anim = AnimationUtils.loadAnimation(v.getContext(), anim2_resId);
				anim.setFillAfter(fillAfter);
				v.setAnimation(anim);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {	} });
				
				v.startAnimation(anim);
			}
			
			}
		}
}
