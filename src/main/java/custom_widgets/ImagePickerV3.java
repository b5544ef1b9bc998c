/*
 * Lets the user take a photo or pick one from the gallery, shows a preview, optionally crops it or
 * draws on it, and returns the result as a file URI. Static helpers show a bottom sheet whose
 * buttons start this activity with a "Mode" extra, and for profile photos a "ProfilePhoto" extra.
 * onCreate reads the extras and calls openPicker, which checks runtime permissions and then opens
 * either the capture screen or a gallery chooser. onActivityResult compresses the chosen image
 * into the cache directory and stores it in latestUri, which the crop, draw and send actions then
 * use. setResult returns that URI with the caption and a file extension. editMode, saveAndExit and
 * sendWhenLoaded carry state between the asynchronous callbacks.
 */
package custom_widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.onimur.handlepathoz.HandlePathOz;
import br.com.onimur.handlepathoz.HandlePathOzListener;
import br.com.onimur.handlepathoz.model.PathOz;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.divyanshu.colorseekbar.ColorSeekBar;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jsibbold.zoomage.ZoomageView;
import com.theartofdev.edmodo.cropper.CropImage;

import helper_classes.RealPathUtil;

import id.zelory.compressor.Compressor;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePickerV3 extends AppCompatActivity {

    /**
     * Main preview. It is hidden while the drawing surface is on screen in edit mode.
     */
    ZoomageView imageview;
    /**
     * URI of the current image. It is replaced after a capture, a gallery pick, compression, a
     * crop or a drawing save, and setResult returns it.
     */
    Uri latestUri;
    ImageButton cropbtn, backbtn;
    /**
     * Chooses JPEG or PNG output and the cache file name in getCompressedFile. It defaults to true
     * when the "JPEG" extra is absent.
     */
    boolean saveInJPEG;
    /**
     * Request codes are drawn from UserInformation.getUniqueID each time an instance is created.
     * mode starts as MODE_CAMERA and onCreate overwrites it from the intent.
     */
    int RESULT_CAPTURE_IMAGE = UserInformation.getUniqueID(), RESULT_GALLERY_IMAGE = UserInformation.getUniqueID(), REQUEST_CAMERA_PERMISSION = UserInformation.getUniqueID(), mode = MODE_CAMERA;
    ProgressBar progress;
    /**
     * autoCrop comes from the "ProfilePhoto" extra and forces a square crop followed by an
     * automatic send. editMode is true while drawing. crop comes from the "Crop" extra.
     * saveAndExit makes the end of a drawing save call setResult.
     */
    boolean autoCrop = false, editMode = false, crop = true, saveAndExit = false;
    /**
     * Set before setGalleryImage so that the asynchronous path callback sends the result once the
     * image is loaded. It is cleared when used.
     */
    boolean sendWhenLoaded = false;
    FloatingActionButton send;
    EditText caption;
    AlertDialog alertDialog;
    /**
     * Request code for the app settings screen. Its result reopens the picker so permissions are
     * checked again.
     */
    int REQUEST_OPEN_SETTINGS = UserInformation.getUniqueID();
    /**
     * MODE_CAMERA has no initializer, so it holds the int default 0. MODE_GALLERY is 1.
     */
    public static int MODE_CAMERA, MODE_GALLERY = 1;
    Options options;
    /**
     * Maximum width and height in pixels, and the encoder quality, used by getCompressedFile. They
     * come from the "Size" and "Quality" extras.
     */
    int size, quality;
    ColorSeekBar colorPicker;
    ImageButton drawBtn;
    PhotoEditorView photoEditorView;

    /**
     * Unlike the other request codes this one is static, so it is drawn once when the class loads
     * and every instance shares it.
     */
    static int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();

    /**
     * Shows a bottom sheet with camera, gallery and document buttons. Camera and gallery start
     * this activity in the matching mode under ATTACHMENT_PHOTO_REQUEST. The document button opens
     * the system document chooser for any MIME type under REQUEST_DOCUMENT. Each button dismisses
     * the sheet after launching.
     */
    public static void selectAttachment(Activity activity, int ATTACHMENT_PHOTO_REQUEST, int REQUEST_DOCUMENT) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.attachment_picker_dialog, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView title = view.findViewById(R.id.title);
        title.setText("Attachment");

        view.findViewById(R.id.photo).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_CAMERA);
            activity.startActivityForResult(intent, ATTACHMENT_PHOTO_REQUEST);
            dialog.dismiss();
        });

        view.findViewById(R.id.gallerybtn).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_GALLERY);
            activity.startActivityForResult(intent, ATTACHMENT_PHOTO_REQUEST);
            dialog.dismiss();
        });

        // The layout's document row is shown here, while the profile photo helpers hide it.
        view.findViewById(R.id.documentll).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pdfbtn).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.setType("*/*");
            activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_DOCUMENT);
            dialog.dismiss();
        });
    }

    /**
     * Keeps the first child of the activity's content frame sized to the visible window area. The
     * child shrinks when the soft keyboard covers part of the screen and grows back when the
     * keyboard hides.
     */
    public static class AndroidBug5497Workaround {

        private View mChildOfContent;
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        /**
         * The new helper is not stored anywhere. It stays reachable through the global layout
         * listener it registers.
         */
        public static void assistActivity(Activity activity) {
            new AndroidBug5497Workaround(activity);
        }

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);

            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            // The cast holds because the child sits directly inside the content FrameLayout. The
            // params object is changed in place on later layout passes.
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        /**
         * Runs on every global layout pass but acts only when the visible height has changed. If
         * more than a quarter of the root height is hidden, the child is sized to the visible
         * height; otherwise it gets the full root height. Example: root 2000 px and visible 1200
         * px give a difference of 800, which is more than 500, so the height becomes 1200.
         */
        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;

                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // keyboard probably just became hidden
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                // Stored after the layout request, so the layout pass that the request triggers
                // sees an equal height and does nothing.
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Height of the window's visible display frame, which leaves out the parts covered by
         * system bars or an open keyboard.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }
    }

    /**
     * In edit mode, back turns drawing off through the draw button, which also saves the drawing.
     * Otherwise back reopens the camera or gallery rather than leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            drawBtn.callOnClick();
        } else openPicker();
    }

    public void showActivity() {
        findViewById(R.id.parent).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the layout measured while an external picker is in front. showActivity
     * reveals it once a result arrives.
     */
    public void hideActivity() {
        findViewById(R.id.parent).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets or clears the given flag bits on the window's attributes and applies them again. Other
     * flag bits are left unchanged.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));

        setContentView(R.layout.activity_image_picker_v3);

        // A profile photo turns on autoCrop, which also lowers the default quality from 60 to 20.
        autoCrop = getIntent().getBooleanExtra("ProfilePhoto", false);
        size = getIntent().getIntExtra("Size", 600);
        quality = getIntent().getIntExtra("Quality", autoCrop ? 20 : 60);
        saveInJPEG = getIntent().getBooleanExtra("JPEG", true);
        // If the "Mode" extra is missing, the picker falls back to MODE_CAMERA.
        mode = getIntent().getIntExtra("Mode", MODE_CAMERA);
        crop = getIntent().getBooleanExtra("Crop", true);

        drawBtn = findViewById(R.id.drawBtn);
        colorPicker = findViewById(R.id.colorPicker);
        photoEditorView = findViewById(R.id.photoEditorView);
        // The drawing surface stays invisible until edit mode is entered. Until then the preview
        // shows the image.
        photoEditorView.setVisibility(View.INVISIBLE);
        PhotoEditor photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .setClipSourceImage(true)
                .build();

        photoEditor.setBrushSize(10);
        colorPicker.setVisibility(View.GONE);
        photoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {
            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
            }

            // When the user starts moving an added view, every control fades out and is hidden at
            // the end of the animation, leaving the image clear. onStopViewChangeListener fades
            // them back in and makes them visible again.
            @Override
            public void onStartViewChangeListener(ViewType viewType) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
                send.startAnimation(animation);
                backbtn.startAnimation(animation);
                cropbtn.startAnimation(animation);
                drawBtn.startAnimation(animation);
                colorPicker.startAnimation(animation);
                caption.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        send.setVisibility(View.INVISIBLE);
                        backbtn.setVisibility(View.GONE);
                        cropbtn.setVisibility(View.GONE);
                        drawBtn.setVisibility(View.GONE);
                        colorPicker.setVisibility(View.GONE);
                        caption.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                send.startAnimation(animation);
                backbtn.startAnimation(animation);
                cropbtn.startAnimation(animation);
                drawBtn.startAnimation(animation);
                colorPicker.startAnimation(animation);
                caption.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        send.setVisibility(View.VISIBLE);
                        backbtn.setVisibility(View.VISIBLE);
                        cropbtn.setVisibility(View.VISIBLE);
                        drawBtn.setVisibility(View.VISIBLE);
                        colorPicker.setVisibility(View.VISIBLE);
                        caption.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onTouchSourceImage(MotionEvent event) {
            }
        });

        // Each color change updates the brush color and the tint of the draw button's background.
        colorPicker.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int i) {
                photoEditor.setBrushColor(colorPicker.getColor());
                updateDrawBtn();
            }
        });

        // Toggles drawing. Turning it on swaps the preview for the editor surface in brush mode.
        // Turning it off renders the editor to a bitmap and writes it to
        // cacheDir/ImagePicker/temp.jpg. It then points latestUri at that file and reloads both
        // views. If saveAndExit is set, setResult runs once the preview reload completes.
        drawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                updateDrawBtn();
                if (editMode) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                    colorPicker.setVisibility(View.VISIBLE);
                    colorPicker.startAnimation(animation);
                    photoEditorView.setVisibility(View.VISIBLE);
                    photoEditor.setBrushDrawingMode(true);
                    imageview.setVisibility(View.GONE);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
                    colorPicker.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            colorPicker.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    colorPicker.setVisibility(View.GONE);
                    photoEditor.setBrushDrawingMode(false);

                    // The progress indicator stays up until the bitmap callback has written the
                    // file and started the reloads.
                    progress.setVisibility(View.VISIBLE);
                    photoEditor.saveAsBitmap(new OnSaveBitmap() {
                        @Override
                        public void onBitmapReady(Bitmap saveBitmap) {
                            try {
                                File saveFile = new File(getCacheDir() + "/ImagePicker/");
                                // mkdirs also creates any missing parent directories.
                                if (!saveFile.exists()) //If there is no folder it will be created.
                                    saveFile.mkdirs();
                                File file = new File(saveFile, "temp.jpg");
                                // The existing file is deleted first, so only the latest drawing
                                // is kept under this fixed name.
                                if (file.exists())
                                    file.delete();
                                FileOutputStream out = new FileOutputStream(file);
                                // Quality 100 writes the drawing at full JPEG quality. The size
                                // and quality from the extras are not applied to this save.
                                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                latestUri = Uri.fromFile(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progress.setVisibility(View.GONE);
                            // Caches are skipped because temp.jpg is rewritten at the same path,
                            // so a cached copy would show the previous drawing.
                            Glide.with(ImagePickerV3.this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(photoEditorView.getSource());

                            // This preview load decides when editing ends. Whether it succeeds or
                            // fails, the editor is hidden and the preview shown, and a send
                            // requested during editing returns the result. Returning false lets
                            // Glide still hand the drawable or failure to the target.
                            Glide.with(ImagePickerV3.this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).
                                    skipMemoryCache(true).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    photoEditorView.setVisibility(View.INVISIBLE);
                                    imageview.setVisibility(View.VISIBLE);
                                    if (saveAndExit)
                                        setResult();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                               DataSource dataSource, boolean isFirstResource) {
                                    photoEditorView.setVisibility(View.INVISIBLE);
                                    imageview.setVisibility(View.VISIBLE);
                                    if (saveAndExit)
                                        setResult();
                                    return false;
                                }
                            }).into(imageview);
                        }

                        public void onFailure(Exception e) {
                        }
                    });
                }
            }
        });

        LinearLayout descll = findViewById(R.id.descll);
        TextView desctxt = findViewById(R.id.desctxt);
        // Optional HTML text shown above the image. When the extra is absent, the description row
        // is removed from the layout.
        if (getIntent().getStringExtra("Description") != null) {
            Spanned description = Html.fromHtml(getIntent().getStringExtra("Description"));
            descll.setVisibility(View.VISIBLE);
            desctxt.setText(description);
        } else {
            descll.setVisibility(View.GONE);
        }

        // Kept hidden until onActivityResult calls showActivity, so at first only the external
        // picker is visible.
        hideActivity();
        // Installs a VM policy built with no detections enabled, replacing any policy set earlier
        // in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        imageview = findViewById(R.id.imageView);
        cropbtn = findViewById(R.id.cropbtn);
        caption = findViewById(R.id.caption);
        progress = findViewById(R.id.progress);
        send = findViewById(R.id.sendbtn);

        // The crop and send buttons appear only after an image arrives.
        cropbtn.setVisibility(View.GONE);
        send.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v -> onBackPressed());

        // The picker launches before the send listener is attached. Its result can only arrive
        // after onCreate returns.
        openPicker();

        // The listener removes itself on the first tap, so the result is posted once. In edit mode
        // the tap first saves the drawing and leaves setResult to that save's completion.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                send.setOnClickListener(null);
                if (editMode) {
                    saveAndExit = true;
                    drawBtn.callOnClick();
                } else setResult();
            }
        });
    }

    /**
     * In edit mode the button gets a bubble background tinted with the current brush color.
     * Otherwise its background is removed.
     */
    public void updateDrawBtn() {
        if (editMode) {
            drawBtn.setBackground(getResources().getDrawable(R.drawable.bubble_bg_v2));
            drawBtn.setBackgroundTintList(ColorStateList.valueOf(colorPicker.getColor()));
        } else {
            drawBtn.setBackground(null);
        }
    }

    /**
     * Any mode value other than MODE_CAMERA opens the gallery.
     */
    public void openPicker() {
        if (mode == MODE_CAMERA)
            openCamera();
        else openGallery();
    }

    /**
     * Below API 23 permissions are granted at install, so the gallery opens directly. Otherwise,
     * when media read access is missing, the system request is shown unless UserInformation
     * reports an earlier denial; after an earlier denial the settings dialog is shown instead.
     * When access is granted, a GET_CONTENT chooser for images opens.
     */
    public void openGallery() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            startActivityForResult(getGalleryIntent(), RESULT_GALLERY_IMAGE);
        else {
            boolean permissionRequired = false, showPermissionRequest = false;
            // API 33 and later use the granular media permissions, and both images and video must
            // be granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if ((checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)) {
                    if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                        showPermissionRequest = true;
                    } else permissionRequired = true;
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                        showPermissionRequest = true;
                    } else permissionRequired = true;
                }
            }

            // Exactly one outcome happens: the settings dialog after a recorded denial, the system
            // request when nothing has been denied yet, or the gallery when nothing is missing.
            if (permissionRequired) {
                showPermissionNotGrantedDialog();
            } else {
                if (showPermissionRequest) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO
                        }, REQUEST_STORAGE_PERMISSION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, REQUEST_STORAGE_PERMISSION);
                    }
                } else {
                    startActivityForResult(getGalleryIntent(), RESULT_GALLERY_IMAGE);
                }
            }
        }
    }

    /**
     * Builds single-picture options for the capture screen, then applies the same permission logic
     * as openGallery. Here CAMERA is added to the required set and REQUEST_CAMERA_PERMISSION is
     * the request code.
     */
    public void openCamera() {
        options = Options.init().setRequestCode(RESULT_CAPTURE_IMAGE)
                .setCount(1)
                .setFrontfacing(false)
                .setSpanCount(4)
                .setMode(Options.Mode.Picture)
                .setVideoDurationLimitinSeconds(10)
                .setScreenOrientation(1)
                .setPath("/pix/images");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both flags start true. Full grants clear both flags. No recorded denial clears only
            // permissionsRequired, so the system request is made. A recorded denial leaves both
            // set, so the settings dialog appears.
            boolean permissionsRequired = true, capturePermissionRequired = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if ((checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    permissionsRequired = false;
                    capturePermissionRequired = false;
                } else if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                    permissionsRequired = false;
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    permissionsRequired = false;
                    capturePermissionRequired = false;
                } else if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                    permissionsRequired = false;
                }
            }

            if (permissionsRequired) {
                showPermissionNotGrantedDialog();
            } else {
                if (capturePermissionRequired) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                android.Manifest.permission.CAMERA
                        }, REQUEST_CAMERA_PERMISSION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA
                        }, REQUEST_CAMERA_PERMISSION);
                    }
                } else {
                    openCameraActivity();
                }
            }

        } else {
            // Below API 23 the permissions come with installation.
            openCameraActivity();
        }
    }

    public void openCameraActivity() {
        // options carries RESULT_CAPTURE_IMAGE as its request code, and onActivityResult checks
        // that code for the captured path list.
        CustomPix.start(this, options);
    }

    /**
     * Any dialog already on screen is dismissed first, so only one is shown. Not Now finishes the
     * activity without setting a result. Settings opens the app settings under
     * REQUEST_OPEN_SETTINGS, whose result reopens the picker. The message names the permissions
     * needed for the current mode and API level.
     */
    public void showPermissionNotGrantedDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new CustomAlertDialog().getBuilder(ImagePickerV3.this)
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserInformation.openAppSettings(ImagePickerV3.this, REQUEST_OPEN_SETTINGS);
                    }
                }).create();

        if (mode == MODE_CAMERA) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                alertDialog.setMessage("To capture photos and videos allow TrackHr access to your camera and your device's photos and media, Tap Settings > Permissions and turn \"Camera\" on and \"Photos and videos\" on.");
            else
                alertDialog.setMessage("To capture photos and videos allow TrackHr access to your camera and your device's photos and media, Tap Settings > Permissions and turn \"Camera\" on and \"Files and media\" on.");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                alertDialog.setMessage("To capture photos and videos allow TrackHr access to your device's photos and media, Tap Settings > Permissions and turn \"Photos and videos\" on.");
            else
                alertDialog.setMessage("To capture photos and videos allow TrackHr access to your device's photos and media, Tap Settings > Permissions and turn \"Files and media\" on.");
        }

        // The dialog cannot be cancelled, so the user has to choose one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant result of 0 equals PackageManager.PERMISSION_GRANTED. For the camera request,
        // matching entries are recorded in order until the first denial, which stops the loop, so
        // any denial ends up as the stored value. An empty results array, which the platform
        // delivers when the request is interrupted, records nothing and falls back to the stored
        // flag. That flag then decides between reopening the picker and finishing.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_VIDEO) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES) || permissions[i].equalsIgnoreCase(android.Manifest.permission.CAMERA) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    UserInformation.setStoragePermissionResult(getApplicationContext(), grantResults[i] == 0);
                    if (grantResults[i] == 0) {
                        continue;
                    } else {
                        break;
                    }
                } else
                    continue;
            }

            if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                openPicker();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only storage and media read/write results are recorded here.
            // There is no break, so the last matching result wins.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_VIDEO)) {
                    UserInformation.setStoragePermissionResult(getApplicationContext(), grantResults[i] == 0);
                }
            }

            if (!UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                openPicker();
            } else {
                finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only openable images are offered, so the returned URI can be read as a stream.
     */
    private Intent getGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Runs on a new thread. It derives the extension from the resolver's MIME type and falls back
     * to the text after the last dot in the URI. It then sets RESULT_OK with data, caption and
     * extension and finishes. With no dot, lastIndexOf gives -1, so the substring starts at 0 and
     * the whole URI becomes the extension. Any exception is printed and the activity stays open.
     */
    public void setResult() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver cR = getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extension = mime.getExtensionFromMimeType(cR.getType(latestUri));
                    if (extension == null)
                        extension = latestUri.toString().substring(latestUri.toString().lastIndexOf(".") + 1);
                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("data", latestUri.toString());
                    returnIntent.putExtra("caption", caption.getText().toString());
                    returnIntent.putExtra("extension", extension);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles three sources: the capture or gallery result, the crop activity result and the
     * return from app settings. A cancelled capture or pick finishes the activity, so backing out
     * of the picker also closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_CAPTURE_IMAGE || requestCode == RESULT_GALLERY_IMAGE) {
            showActivity();
            if (resultCode == Activity.RESULT_OK) {
                send.setVisibility(View.VISIBLE);
                if (requestCode == RESULT_CAPTURE_IMAGE) {
                    // The capture screen returns a list of paths. Only the first is used, because
                    // the options allow a single picture.
                    ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                    // An empty list shows a toast and returns before the crop button is set up.
                    if (returnValue.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Error occured", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        latestUri = Uri.parse(returnValue.get(0));
                        setCapturedImage(latestUri);
                    }
                } else {
                    latestUri = data.getData();
                    // When cropping is turned off, a gallery pick is sent as soon as its path is
                    // resolved and compressed.
                    sendWhenLoaded = !crop;
                    setGalleryImage(latestUri);
                }
                cropbtn.setVisibility(View.VISIBLE);
                // Profile photos are cropped to a 1:1 square. Other images open the cropper
                // without a fixed ratio.
                cropbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (autoCrop) {
                            CropImage.activity(latestUri)
                                    .setAspectRatio(1, 1)
                                    .start(ImagePickerV3.this);
                        } else
                            CropImage.activity(latestUri).start(ImagePickerV3.this);
                    }
                });

                // With "Crop" false the result is sent at once for a capture, or once a picked
                // image is resolved. Profile photos open the cropper at
                // once. Otherwise the user decides whether to crop.
                if (!crop) {
                    if (requestCode == RESULT_CAPTURE_IMAGE)
                        send.callOnClick();
                } else if (autoCrop)
                    cropbtn.callOnClick();
            } else {
                finish();
            }
        } else if (requestCode == 203) {
            // result of the crop activity
            if (resultCode == RESULT_OK) {
                // The cropped image goes through the same resolve and compress path as a gallery
                // pick. For profile photos it is sent as soon as it loads.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();

                sendWhenLoaded = autoCrop;
                setGalleryImage(resultUri);
            } else {
                // Cancelling the required profile crop closes the activity. In other modes the
                // uncropped image stays on screen.
                if (autoCrop) {
                    finish();
                }
            }
        } else if (requestCode == REQUEST_OPEN_SETTINGS) {
            // Returning from settings checks permissions again through the same picker path.
            openPicker();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a file path for the captured URI, falling back to a MediaStore query when
     * RealPathUtil throws. It then compresses the file and shows it in both the preview and the
     * editor surface. If compression returns null, the uncompressed file is used.
     */
    public void setCapturedImage(Uri imageUri) {
        File finalFile;
        try {
            finalFile = new File(RealPathUtil.getRealPath(this, imageUri));
        } catch (Exception e) {
            String imagepath = getRealPathFromURI(this, imageUri);
            finalFile = new File(imagepath);
        }
        File compressedFile = getCompressedFile(finalFile);
        if (compressedFile != null)
            finalFile = compressedFile;

        latestUri = Uri.fromFile(finalFile);
        // Caches are skipped because every compressed file is written to the same
        // cacheDir/Image.jpeg or Image.png path.
        Glide.with(this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageview);
        Glide.with(this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(photoEditorView.getSource());
    }

    /**
     * Path resolution runs through HandlePathOz and reports back through the listener, so
     * everything after it, including any deferred send, happens in the callback. On success
     * latestUri becomes the compressed file. If compression returns null or an error is reported,
     * latestUri keeps the value set before the call, and that image is loaded.
     */
    public void setGalleryImage(Uri imageUri) {
        HandlePathOz handlePathOz = new HandlePathOz(this, new HandlePathOzListener.SingleUri() {
            @Override
            public void onRequestHandlePathOz(@NotNull PathOz pathOz, @Nullable Throwable tr) {
                File finalFile = new File(pathOz.getPath());
                finalFile = tr == null ? getCompressedFile(finalFile) : null;
                if (finalFile != null)
                    latestUri = Uri.fromFile(finalFile);
                Glide.with(ImagePickerV3.this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageview);
                Glide.with(ImagePickerV3.this).load(latestUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(photoEditorView.getSource());
                // When an error is reported, the resolved path is not used and the error is
                // shown as a toast.
                if (tr != null)
                    Toast.makeText(getApplicationContext(), tr.getMessage(), Toast.LENGTH_SHORT).show();
                // The flag is cleared before sending, so later loads do not send unless the flag
                // is set again.
                if (sendWhenLoaded) {
                    sendWhenLoaded = false;
                    send.callOnClick();
                }
            }
        });

        handlePathOz.getRealPath(imageUri);
    }

    /**
     * Queries the URI and reads the MediaStore DATA column from the first row. A null cursor falls
     * back to the URI's path component.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(index);
            cursor.close();
            return path;
        }
    }

    /**
     * Scales the image to fit within size×size and re-encodes it at the configured quality. Each
     * call overwrites cacheDir/Image.jpeg, or Image.png when saving PNG. On IOException it returns null.
     */
    public File getCompressedFile(File file) {
        try {
            // The same size limit applies to both width and height, and the format chosen here
            // must match the file name passed below.
            return new Compressor(this)
                    .setMaxWidth(size)
                    .setMaxHeight(size)
                    .setQuality(quality)
                    .setCompressFormat(saveInJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG)
                    .setDestinationDirectoryPath(getCacheDir().getAbsolutePath())
                    .compressToFile(file, saveInJPEG ? "Image.jpeg" : "Image.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same path resolution as setCapturedImage and returns the compressed file, or null.
     * It does not change latestUri or the views.
     */
    public File compressImage(Uri uri) {
        File finalFile;
        try {
            finalFile = new File(RealPathUtil.getRealPath(this, uri));
        } catch (Exception e) {
            String imagepath = getRealPathFromURI(this, uri);
            finalFile = new File(imagepath);
        }

        return getCompressedFile(finalFile);
    }

    /**
     * Shows the same bottom sheet as selectAttachment with the document row hidden. Both buttons
     * add "ProfilePhoto", so the image is cropped square and sent automatically.
     */
    public static void selectProfilePicture(Activity activity, int TAKE_PROFILE_PICTURE) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.attachment_picker_dialog, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView title = view.findViewById(R.id.title);
        title.setText("Profile Photo");

        view.findViewById(R.id.documentll).setVisibility(View.GONE);

        view.findViewById(R.id.photo).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_CAMERA);
            intent.putExtra("ProfilePhoto", true);
            activity.startActivityForResult(intent, TAKE_PROFILE_PICTURE);
            dialog.dismiss();
        });

        view.findViewById(R.id.gallerybtn).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_GALLERY);
            intent.putExtra("ProfilePhoto", true);
            activity.startActivityForResult(intent, TAKE_PROFILE_PICTURE);
            dialog.dismiss();
        });
    }

    /**
     * Variant for a web view. The launch goes through the given listener's startActivityForResult
     * instead of the activity's. No "ProfilePhoto" extra is added, so images are not force-cropped
     * or sent automatically.
     */
    public static void selectPictureForWebview(Activity activity, int TAKE_PROFILE_PICTURE, TrackHRWebView.Listener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.attachment_picker_dialog, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView title = view.findViewById(R.id.title);
        title.setText("Profile Photo");

        view.findViewById(R.id.documentll).setVisibility(View.GONE);

        view.findViewById(R.id.photo).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_CAMERA);

            listener.startActivityForResult(intent, TAKE_PROFILE_PICTURE);
            dialog.dismiss();
        });

        view.findViewById(R.id.gallerybtn).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ImagePickerV3.class);
            intent.putExtra("Mode", MODE_GALLERY);
            listener.startActivityForResult(intent, TAKE_PROFILE_PICTURE);
            dialog.dismiss();
        });
    }
}
