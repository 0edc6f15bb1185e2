/*
 * Builds a 640x640 image summarising the user's like statistics, shows it, saves it as a JPEG and
 * lets the user share it. onResume starts PrepareResultsTask unless the image is already built,
 * and onPause cancels a task that has not finished. The task reads the result, top post and top
 * users from DatabaseAdapter, loads the images, and draws everything on one canvas. It stores its
 * output in fragment fields, not in its return value. onPostExecute and the share button read
 * resultToShow and resultImage from those fields.
 */
package com.taltato.likemeter.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsFragment extends Fragment {

    public final static String TAG = "ResultsFragment";
    private final static int FONT_SIZE_TITLE = 48;
    private final static int FONT_SIZE_SUBTITLE = 32;
    private final static int FONT_SIZE_HEART = 86;
    private final static int FONT_SIZE_COUNTER = 28;
    private final static int FONT_SIZE_USERNAME = 20;
    /**
     * Limit passed to db.getTopUsers; it equals the 4x2 grid drawn below, whose loops stop after 8
     * cells anyway.
     */
    public final static long MAX_TOP_USERS = 8;
    /**
     * Width and height in pixels of the square result bitmap; the header, grid and bottom-box
     * offsets are all worked out against 640.
     */
    public final static int RES_IMAGE_SIZE = 640;


    private Button buttonBack;
    private Button buttonShare;
    private ImageView imageViewResult;
    private LinearLayout resultsContainer;
    private RelativeLayout progressContainer;

    private DatabaseAdapter db;

    private LMResult resultToShow;
    private List<FBUser> topUsersList = new ArrayList<>();
    /**
     * Set true only in onPostExecute, so the image is built at most once per fragment instance
     * even across several resumes.
     */
    private boolean isPrepared = false;
    private PrepareResultsTask prepareResultsTask;

    private Bitmap resultBackgroundImage;
    private Bitmap resultImage;


    public ResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and read on the background thread by PrepareResultsTask; cleared again in
        // onDestroy.
        db = new DatabaseAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment's references to the database adapter, user data and both bitmaps when
        // the fragment is destroyed.
        db = null;
        topUsersList = null;
        resultBackgroundImage = null;
        resultImage = null;
        resultToShow = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_results, container, false);
        imageViewResult = (ImageView) v.findViewById(R.id.result_image_view);

        buttonShare = (Button) v.findViewById(R.id.button_share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareBody = String.format(getString(R.string.share_text), resultToShow.getTotalLikes(), resultToShow.getTotalPosts());

                // The Facebook dialog is used when it can show photo content; otherwise the
                // activity's share intent is started instead.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap(resultImage.copy(Bitmap.Config.ARGB_8888, false))
                            .setCaption(getString(R.string.share_text_short))
                            .setUserGenerated(true)
                            .build();


                    SharePhotoContent shareContent = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .setContentUrl(Uri.parse(getString(R.string.share_url)))
                            .build();

                    ShareDialog shareDialog = new ShareDialog(getActivity());
                    shareDialog.show(ResultsFragment.this, shareContent);
                    ULMStats.trackAction("Share to Facebook", "Facebook");
                } else {
                    Intent intent = ((MainActivity)getActivity()).getShareIntent();
                    startActivity(intent);
                    ULMStats.trackAction("Share", "Native dialog");
                }
            }
        });
        buttonBack = (Button) v.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is captured before the pop, because the immediate pop removes this
                // fragment and getActivity() may then return null.
                MainActivity activity = (MainActivity) getActivity();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, returning
                // to the root screen before the interstitial is offered.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (activity.getInterstitialAd().isLoaded()) {
                    activity.getInterstitialAd().show();
                }
            }
        });
        progressContainer = (RelativeLayout)v.findViewById(R.id.progress_container);
        // The progress view stays up and the results stay hidden but laid out until onPostExecute
        // swaps them.
        progressContainer.setVisibility(View.VISIBLE);
        resultsContainer = (LinearLayout) v.findViewById(R.id.results_container);
        resultsContainer.setVisibility(View.INVISIBLE);


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        buttonBack = null;
        buttonShare = null;
        imageViewResult = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setCurrentFragment(MainActivity.ULMFragmentType.Results);

        // A task cancelled in an earlier onPause is not resumed; a new one starts and redoes all
        // the loading and drawing from the beginning.
        if (!isPrepared) {
            prepareResultsTask = new PrepareResultsTask();
            prepareResultsTask.execute(getActivity());
        }
        ULMStats.trackScreenAppearance("Results Screen");


    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isPrepared) {
            if (prepareResultsTask != null) {
                // cancel(false) does not interrupt doInBackground, which runs to its end;
                // AsyncTask then skips onPostExecute for the cancelled task, so isPrepared stays
                // false.
                prepareResultsTask.cancel(false);
            }
        }
        // Cleared in both cases, so the next onResume starts from a null reference.
        prepareResultsTask = null;
    }

    /**
     * Returns null; its real output is the fragment fields resultToShow, topUsersList,
     * resultBackgroundImage and resultImage.
     */
    protected class PrepareResultsTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            // Prepare result data
            resultToShow = db.getResult(null);
            if (resultToShow == null) {
                // A zero result stands in when the database has none, so the totals formatted
                // below and by the share button are never read from null.
                resultToShow = new LMResult(0L, new Date(), 0L, 0L);
            }
            // Gather info and download images
            FBPost bestPost = db.getTopPost();
            // The top post's image is loaded synchronously on this background thread. Any
            // exception is ignored, and a null result falls through to the placeholder below.
            if (null != bestPost && bestPost.getImage() != null) {
                try {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    resultBackgroundImage = imageLoader.loadImageSync(bestPost.getImage());
                } catch (Exception ignored) {}
            }
            if (resultBackgroundImage == null) {
                resultBackgroundImage = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_background);
            }
            else {
                    // Only a downloaded image is blurred, and it is blurred as a mutable ARGB_8888
                    // copy. The placeholder is drawn as it is.
                    resultBackgroundImage = FastBlur.doBlur(resultBackgroundImage.copy(Bitmap.Config.ARGB_8888, true), 20, true);
            }
            topUsersList = db.getTopUsers(MAX_TOP_USERS);
            // Parallel to topUsersList by index; the same counter indexes both here and in the
            // grid loop.
            Bitmap avatars[] = new Bitmap[topUsersList.size()];
            // Stops before anything that needs getResources() or getActivity(), which fail once
            // the fragment is detached. In that case resultImage is left unbuilt.
            if (!isAdded()) return null;

            int counter = 0;
            for (FBUser fbUser : topUsersList) {
                try {
                    if (fbUser.getImage() != null) {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        avatars[counter] = imageLoader.loadImageSync(fbUser.getImage());
                    }
                    else {
                        avatars[counter] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_avatar);
                    }
                }
                catch (Exception ignored) {
                    // A failed load leaves this slot null, and the grid then draws that cell
                    // without an avatar. loadImageSync can also leave the slot null.
                    avatars[counter] = null;
                }
                counter++;
            }

            // Draw results image
            resultImage = Bitmap.createBitmap(RES_IMAGE_SIZE, RES_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultImage);

            // Margin used for the outer edges and for the gaps between grid cells.
            int paddingSize = 23;

            // Black base first, then the background scaled to 640x640. colorMask is blended over
            // both with drawColor, so the text drawn later sits on the tinted picture.
            canvas.drawColor(getResources().getColor(R.color.colorBlack));
            Paint paint_bg = new Paint();
            paint_bg.setAntiAlias(true);
            paint_bg.setFilterBitmap(true);
            paint_bg.setDither(true);
            if (resultBackgroundImage != null) {
                // The background is stretched to the full square without keeping its aspect ratio.
                // It is recycled as soon as it has been drawn.
                Bitmap scaledBG = Bitmap.createScaledBitmap(resultBackgroundImage, resultImage.getWidth(), resultImage.getHeight(), true);
                canvas.drawBitmap(scaledBG, 0, 0, paint_bg);
                scaledBG.recycle();
            }

            canvas.drawColor(getResources().getColor(R.color.colorMask));

            int colorText = getResources().getColor(R.color.colorTitleText);
            Paint paintHeart = new Paint();
            paintHeart.setColor(colorText);
            paintHeart.setAlpha(255);
            paintHeart.setTextSize(FONT_SIZE_HEART);
            paintHeart.setAntiAlias(true);
            paintHeart.setStrokeCap(Paint.Cap.ROUND);
            paintHeart.setStrokeWidth(2.0f);
            // Characters drawn with this paint, here "l" and later "*", come from the bundled icon
            // font and not from the default typeface.
            paintHeart.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/icons.ttf"));
            paintHeart.setShadowLayer(2.0f, 0, 0, getResources().getColor(R.color.colorBlack));

            Paint paintTitle = new Paint();
            paintTitle.setColor(colorText);
            paintTitle.setAlpha(255);
            paintTitle.setTextSize(FONT_SIZE_TITLE);
            paintTitle.setAntiAlias(true);
            paintTitle.setStrokeCap(Paint.Cap.ROUND);
            paintTitle.setStrokeWidth(2.0f);
            paintTitle.setShadowLayer(2.0f, 0, 0, getResources().getColor(R.color.colorBlack));


            int positionY = paddingSize;

            int min_delta = 11;
            // drawText takes a baseline, so each baseline is top + height. The glyph lands at
            // x=27, y=21+86=107. The title starts at x=23+86+11=120 with baseline 23+50=73.
            URectF leftHeartRect = new URectF(paddingSize + 4, positionY - 2, FONT_SIZE_HEART, FONT_SIZE_HEART);
            URectF rightTextRect = new URectF(paddingSize + FONT_SIZE_HEART + min_delta, positionY, RES_IMAGE_SIZE - 2 * paddingSize, FONT_SIZE_TITLE + 2);

            canvas.drawText("l", leftHeartRect.left, leftHeartRect.top + leftHeartRect.height, paintHeart);
            String strLike = String.format("%d %s", resultToShow.getTotalLikes(), getString(R.string.total));
            canvas.drawText(strLike, rightTextRect.left, rightTextRect.top + rightTextRect.height, paintTitle);
            // Moves the text rectangle down by 50+5.5, so the subtitle's top is 78.5 and its
            // baseline 78.5+32=110.5.
            rightTextRect.offset(0, rightTextRect.height + min_delta / 2.0f);

            paintTitle.setTextSize(FONT_SIZE_SUBTITLE);
            canvas.drawText(getString(R.string.subtitle), rightTextRect.left, rightTextRect.top + FONT_SIZE_SUBTITLE, paintTitle);

            // Grid of 4x2 users - box background and avatar
            int cols = 2;
            int rows = 4;
            // The cell width uses integer division: (640-69)/2 = 285. Rows start at y=164+99*row,
            // giving 164, 263, 362 and 461, so the last row ends at 537. Columns start at x=23 and
            // x=331.
            Dimensions cellSize = new Dimensions((RES_IMAGE_SIZE - (paddingSize * (cols + 1))) / cols, 76);
            positionY = 164;
            counter = 0;

            Paint paintUserBg = new Paint();
            paintUserBg.setColor(getResources().getColor(R.color.colorBlack));
            // An alpha of 153 out of 255 makes the cell and bottom-box backgrounds
            // semi-transparent over the blurred image.
            paintUserBg.setAlpha(153);

            paintHeart.setTextSize(FONT_SIZE_COUNTER);
            paintTitle.setTextSize(FONT_SIZE_USERNAME);

            for(int row = 0; row < rows; row++) {
                // counter stops the inner loop once every user is drawn. With fewer than 8 users
                // the later cells are skipped, while the outer loop still runs through the empty
                // rows.
                for (int col = 0; (col < cols) && (counter < topUsersList.size()); col++, counter++) {
                    URectF cellRect = new URectF(paddingSize + col * (cellSize.width + paddingSize), positionY + row * (cellSize.height + paddingSize), cellSize.width, cellSize.height);
                    canvas.drawRect(cellRect.getRectF(), paintUserBg);

                    Bitmap avatar = avatars[counter];
                    if (avatar != null) {
                        // Narrows cellRect to a 76x76 square for the avatar; the text rectangles
                        // below read this narrowed width whenever an avatar was drawn.
                        cellRect.width = cellRect.height;
                        Rect avatarRect = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
                        canvas.drawBitmap(avatar, avatarRect, cellRect.getRect(), paint_bg);
                    }


                    FBUser user = topUsersList.get(counter);
                    float top = min_delta / 2.0f + 2;
                    // Text starts 76+11 pixels right of the cell's left edge, leaving room for the
                    // avatar square. Only left and top of these rectangles reach drawText, so the
                    // width (which goes negative after narrowing) has no effect. The username
                    // baseline is cellTop+7.5+17.
                    URectF leftUsernameRect = new URectF(cellRect.left + cellRect.height + min_delta, cellRect.top + top, cellRect.width - cellRect.height - (min_delta * 0.75f), cellRect.height / 3.0f - min_delta / 3.0f);
                    String username = user.getName();
                    canvas.drawText(username, leftUsernameRect.left, leftUsernameRect.top + FONT_SIZE_USERNAME - 3, paintTitle);

                    // The counter line starts 29.5 pixels below the username rectangle, giving a
                    // baseline of cellTop+37+24 = cellTop+61.
                    URectF leftHeartsRect = new URectF(leftUsernameRect.left, leftUsernameRect.top + min_delta * 2.5f + 2, leftUsernameRect.width, (cellRect.height / 3f) * 2 - min_delta / 2.0f);
                    String strHearts = String.format("* %d", user.getLikesCount());
                    canvas.drawText(strHearts, leftHeartsRect.left, leftHeartsRect.top + FONT_SIZE_COUNTER - 4, paintHeart);


                }
            }

            // Draw bottom box: "Special for..."
            URectF exclusiveRect = new URectF(paddingSize, RES_IMAGE_SIZE - FONT_SIZE_TITLE, RES_IMAGE_SIZE - 2 * paddingSize, FONT_SIZE_TITLE);
            canvas.drawRect(exclusiveRect.getRectF(), paintUserBg);
            float deltaText = 14f;
            exclusiveRect.offset(deltaText, deltaText);
            String strName = String.format(getString(R.string.special_for), ((MainActivity)getActivity()).getCurrentUser().getName());
            canvas.drawText(strName, exclusiveRect.left, exclusiveRect.top + FONT_SIZE_USERNAME - 4 , paintTitle);


            // Save image
            File filepath = null;
            FileOutputStream fos = null;
            try {
                // Written as a JPEG at quality 100 into the activity's documents directory under
                // LMResult.RES_IMAGE_NAME, replacing any earlier file. Failures are only printed,
                // and the on-screen image is unaffected.
                filepath = new File(((MainActivity)getActivity()).getDocumentsDirectory(), LMResult.RES_IMAGE_NAME);
                fos = new FileOutputStream(filepath);
                resultImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread. Setting isPrepared here stops later resumes from rebuilding
            // the image, and swapping the containers reveals the result.
            isPrepared = true;
            imageViewResult.setImageBitmap(resultImage);
            if (resultsContainer != null) resultsContainer.setVisibility(View.VISIBLE);
            if (progressContainer != null) progressContainer.setVisibility(View.GONE);

        }
    }

}
