/*
 * Shows one typhoon on a cropped region of a large raw map image, steps through its observed and
 * forecast positions, and stores or clears the watched typhoon in shared preferences. Each spinner
 * selection runs createView and then selectTyphoon, which calls updateMap, updateDashboard and
 * updateButtons. updateMap sets trimRect, decodes that region into detailMapBitmap, has
 * drawTyphoonOnMap draw the track and create overlayBitmap and overlayCanvas, then posts a
 * TyphoonChaser on the shared handler. The chaser and the prev/next buttons zoom the map and,
 * through AfterZoomCallback, have updateSelector repaint the overlay. All frame coordinates
 * subtract trimRect, so updateMap must run before any drawing or zoom step.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/*
 * 詳細台風マップ画面
 */
public class DetailActivity extends AppCompatActivity
        implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    public static final int CANVAS_SAVE_FLAG_NO_SELECTION = 1;

    // 日本全体マップを表示部に表示するときの拡大率
    private static final float DEFAULT_SCALE = 5.0F;

    // 選択された台風
    private TyphoonInfo selectedTyphoon = null;

    // 選択された台風の位置指定位置
    private int positionIndex = 0;

    // 予報時刻を強調表示するときの拡大率
    public static final float FIRST_CHASE_SCALE = 12f;
    /**
     * Used as the chaser's final scale and as the zoom for the prev/next buttons; because both
     * chase scales are 12, the chaser's scaleDelta works out to 0 and every zoom lands at 12.
     */
    public static final float LAST_CHASE_SCALE = 12f;

    // レイアウト変更時に設定値を戻すためのバックアップ
    PercentRelativeLayout.LayoutParams layoutParams = null;

    // 位置情報
    private float userLatitude = 0.0F;
    /**
     * Loaded from preferences in onCreate and createView; both the pin in drawTyphoonOnMap and the
     * bearing and distance that pick the warning image and selector colour are measured from this
     * point.
     */
    private float userLongitude = 0.0F;

    // 現在のマップと重畳するときのマップ
    private Bitmap detailMapBitmap = null;
    /**
     * detailMapBitmap holds the cropped map with the track already drawn, while overlayBitmap is
     * the copy actually shown; updateSelector repaints overlayBitmap from detailMapBitmap first,
     * so selectors and labels from an earlier step do not pile up.
     */
    private Bitmap overlayBitmap = null;
    private Canvas detailMapCanvas = null;
    private Canvas overlayCanvas = null;

    // 切り出したマップ
    private Rect trimRect;

    // Matrixの通常時の値
    private Matrix normalMatrix = null;
    private static float[] normalMatrixValues = new float[9];

    // バードアイモード中かどうか
    private static boolean birdseye = true;

    // ダッシュボードの文字サイズを設定するための情報
    private int displayHeight = STARNDARD_HEIGHT;
    /**
     * Baseline height for the dashboard text size in updateDashboard. It is static while
     * displayHeight is an instance field, so it is already set when displayHeight is initialised
     * from it.
     */
    private static int STARNDARD_HEIGHT = 854;

    // マップを斜め表示するときの角度
    private static final float BIRDEYE_ANGLE = 45F;

    // マップを斜め表示するときのカメラ高さ
    private static final float BIRDEYE_HEIGHT = 3500F;
    // トリミングを行う場合に台風が映っている領域の幅を制限する
    private static final int TRIM_MIN_WIDTH = 240;
    // トリミングを行う場合に台風が映っている領域の高さを制限する
    private static final int TRIM_MIN_HEIGHT = 200;
    // トリミングを行う場合に台風が映っている領域から余裕を設ける
    private static final float MAP_MARGIN = 1.2F;

    // 全マップを表示状態にするかどうかのフラグ
    private boolean fullscreen = false;

    /*
     * バードアイ表示用の変換行列を設定
     */
    private void setBirdsEye() {
        // Builds a 3D tilt of the cropped map and hands it to the view; detailMapBitmap must
        // already be decoded by updateMap, since its size sets the pivot.
        TouchImageView mapImage = (TouchImageView)findViewById(R.id.detail_map);

        // カメラ変換行列を設定
        Matrix camera_transform = new Matrix();
        // The camera is lifted by 3500 × sin(45°), about 2475 units along z, and then rotated 45°
        // about the x axis, which tips the map away from the viewer.
        Camera camera = new Camera();
        // save and restore bracket the translate and rotate, so the camera's state is put back
        // after getMatrix has copied the transform out.
        camera.save();
        Log.d(getClass().getSimpleName(), "bitmap width:"  + detailMapBitmap.getWidth() + ", height:" + detailMapBitmap.getHeight());

        // buf only receives the untouched camera matrix for the log line below; it plays no part
        // in the result.
        Matrix buf = new Matrix();
        camera.getMatrix(buf);
        Log.d(getClass().getSimpleName(),  "camera matrix = " + buf);

        // カメラ変換行列に高さと斜め角度を設定して、カメラ位置をテクスチャに投影
        camera.translate(0, 0, (float)(BIRDEYE_HEIGHT * Math.sin((float)(BIRDEYE_ANGLE * Math.PI / 180.0))));
        camera.rotateX(BIRDEYE_ANGLE);
        camera.getMatrix(camera_transform);
        camera.restore();

        // 中央を中心に移動
        camera_transform.preTranslate(-detailMapBitmap.getWidth()/8, -detailMapBitmap.getHeight()/8);

        // 画面なりサイズに拡大
        camera_transform.postScale(6F, 6F);
        camera_transform.postTranslate(+detailMapBitmap.getWidth()/8, +detailMapBitmap.getHeight()/8);

        // 確認用
        Log.d(getClass().getSimpleName(), "camera new matrix = " + camera_transform);

        // マップをバードアイ表示
        mapImage.setBirdseyeMatrix(camera_transform);
    }

    /*
     * タップでバードアイモードとノーマルモードを切り替え
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Single tap toggles the bird's-eye mode; it is registered through setOnDoubleTapListener,
        // which delivers onSingleTapConfirmed only once a double tap has been ruled out.
        Log.d(getClass().getSimpleName(), "onSingleTapConfirmed on Detail map");

        TouchImageView mapImage = (TouchImageView)findViewById(R.id.detail_map);

        // Turning the mode on rebuilds the matrix from the current detailMapBitmap before the view
        // is told; turning it off only flips the flag. The flag is static, so all instances share
        // it, and onCreate and createView set it back to true.
        if (birdseye == false) {
            birdseye = true;
            setBirdsEye();
        } else {
            birdseye = false;
        }
        mapImage.setBirdseyeMode(birdseye);
        return true;
    }

    /*
     * ダブルタップで画面サイズのモードと全画面モードを切り替え
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d(getClass().getSimpleName(), "onDoubleTap on Detail map");

        // Double tap switches the map view between its layout size and filling its parent.
        TouchImageView detailMap = (TouchImageView)findViewById(R.id.detail_map);

        // fullscreen starts false, so the first double tap always takes this branch and stores
        // layoutParams before the other branch can put them back.
        if (fullscreen == false) {
            // 画面サイズのモード → 全画面モード
            fullscreen = true;

            Log.d(getClass().getSimpleName(), "change to fullscreen mode");

            // レイアウトパラメータを保存して全画面表示に変更
            layoutParams = (PercentRelativeLayout.LayoutParams)detailMap.getLayoutParams();
            // A fresh MATCH_PARENT pair replaces the percent-based params; the saved object is
            // what restores the original percentages on the next double tap.
            detailMap.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            );
        } else {
            // 全画面モード → 画面サイズのモード
            fullscreen = false;

            Log.d(getClass().getSimpleName(), "change to normal mode");

            // 保存したレイアウトパラメータに戻す
            detailMap.setLayoutParams(layoutParams);
        }
        return true;
    }

    /**
     * Returning true reports the follow-up events of a double tap as handled; the real work is
     * done once in onDoubleTap.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d(getClass().getSimpleName(), "onDoubleTapEvent on Detail map");
        return true;
    }

    /**
     * The remaining OnGestureListener callbacks return false or do nothing; the shown code only
     * registers this activity as a double-tap listener.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(getClass().getSimpleName(), "onLongPress on Detail map");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /*
     * 日時変更ボタンの有効判定
     */
    private void updatePositionButtons(int currentIndex, int lastIndex, int position) {
        // Enables the prev/next time buttons for the given index. Prev is off at or before
        // currentIndex, so stepping back never passes the current position; next is off at
        // lastIndex or beyond. With currentIndex 3 and lastIndex 7, position 3 disables prev only
        // and position 7 disables next only.
        ImageView prevIndex = (ImageView)findViewById(R.id.prev_time);
        ImageView nextIndex = (ImageView)findViewById(R.id.next_time);
        if (position <= currentIndex) {
            prevIndex.setEnabled(false);
        } else {
            prevIndex.setEnabled(true);
        }
        if (position >= lastIndex) {
            nextIndex.setEnabled(false);
        } else {
            nextIndex.setEnabled(true);
        }
    }

    // 現在監視対象の台風
    private static String typhoonOnWatch = "";

    // 台風情報の一覧
    private ArrayList<TyphoonInfo> typhoonInfos;

    // 全展マップで利用する種別矢印
    private static List<ImageView> typhoonIcons = new LinkedList<ImageView>();

    // タイマー用ハンドラ
    Handler handler = new Handler();

    // 選択位置を示すセレクタの拡大率
    private static float SELECTOR_SCALE = 1.6F;

    /*
     * アクティビティ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById below, and setupSpinner runs last
        // because its listener is what triggers the first drawing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // 起動直後はバードアイ状態
        this.birdseye = true;

        // Adsを設定
        setupAds();

        // ボタンを設定してリスナを設定
        setupButtons();

        // タッチイベントを設定
        TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);
        // Only the tap listener is wired here; the map bitmap itself is not produced until the
        // spinner reports a selection.
        mapImageView.setOnDoubleTapListener(this);


        // 選択された場所と監視対象を取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "位置情報" doubles as the marker for using the last stored coordinates; any
        // other saved value means a chosen place with its own keys, and missing keys fall back to
        // StartActivity's defaults.
        String selectedPlace = sp.getString("SELECTED_LOCATION", "位置情報");
        typhoonOnWatch = sp.getString("ONWATCH_KEY", "");
        if (selectedPlace.equals("位置情報")) {
            userLatitude = sp.getFloat("LAST_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("LAST_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        } else {
            userLatitude = sp.getFloat("SELECTED_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("SELECTED_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        }

        // 台風情報を取得
        this.typhoonInfos = getIntent().getParcelableArrayListExtra("TYPHOON_INFOS");

        // 選択された台風を取得
        String selectedTyphoonName = getIntent().getStringExtra("SELECTED_TYPHOON");
        // Matches the intent's selected name against the list; the first match wins, and
        // selectedTyphoon stays null when no name matches.
        selectedTyphoon = null;
        for(TyphoonInfo i : typhoonInfos) {
            if (i.getName().equals(selectedTyphoonName)) {
                selectedTyphoon = i;
                break;
            }
        }

        // 画面の高さを取得
        Display display = getWindowManager().getDefaultDisplay();
        // getSize fills point with the usable display size in pixels; only the height is kept, for
        // scaling the dashboard text.
        Point point = new Point();
        display.getSize(point);
        Log.d(getClass().getSimpleName(), "display height = " + point.y);
        // onCreate draws nothing on the map; the spinner listener installed by setupSpinner calls
        // createView and selectTyphoon, which draw the map.
        this.displayHeight = point.y;

        // スピナーメニューを設定
        setupSpinner(typhoonInfos);
    }

    /*
     * Adsを設定
     */
    private void setupAds() {
    }

    /*
     * 台風選択用のスピナーを生成
     */
    private void setupSpinner(List<TyphoonInfo> typhoonInfos) {
        // アダプタを作成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.typhoon_spinner_item);
        // Names go into the adapter in the same order as typhoonInfos, so a spinner position is
        // also an index into typhoonInfos for selectTyphoon(int).
        adapter.setDropDownViewResource(R.layout.typhoon_spinner_dropdown_item);

        // アダプタに要素を追加
        for (TyphoonInfo tyhoonInfo: typhoonInfos) {
            Log.d(getClass().getSimpleName(), "add " + tyhoonInfo.getName() + " to adapter");
            adapter.add(tyhoonInfo.getName());
        }

        // スピナーとアダプタを関連づける
        Spinner spinner = (Spinner)findViewById(R.id.detail_spinner);
        spinner.setAdapter(adapter);
        // Each selection first resets view state and re-reads preferences and extras through
        // createView, then draws the chosen typhoon; onResume's setSelection reaches the map
        // through this same listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner) parent;
                String selectedItemText = (String)spinner.getSelectedItem();
                // 表示をクリア
                createView();
                // position is the adapter index, used directly as the index into typhoonInfos.
                selectTyphoon(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /*
     * 戻るボタンと監視ボタンにリスナを設定
     */
    private void setupButtons() {
        // One listener class serves both watch buttons; the boolean passed to it decides whether a
        // press stores or clears the watched name.
        ImageView returnButton = (ImageView)findViewById(R.id.return_button);
        returnButton.setOnClickListener(new ReturnButtonOnClickListener());

        ImageView watchOnButton = (ImageView)findViewById(R.id.watch_on_button_detail);
        watchOnButton.setOnClickListener(new WatchButtonOnClickListener(true));

        ImageView watchOffButton = (ImageView)findViewById(R.id.watch_off_button_detail);
        watchOffButton.setOnClickListener(new WatchButtonOnClickListener(false));
    }

    /*
     * 画面の表示をクリア
     */
    private void createView() {

        // 起動直後はバードアイ状態
        this.birdseye = true;

        // タッチイベントを設定
        TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);
        // reset runs before anything is drawn, so the zoom and mode left by the previous typhoon
        // do not carry over to the next one.
        mapImageView.reset();
        mapImageView.setOnDoubleTapListener(this);


        // 選択された場所と監視対象を取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedPlace = sp.getString("SELECTED_LOCATION", "位置情報");
        // Re-reading the watched name keeps updateButtons in step with any change saved since
        // onCreate.
        typhoonOnWatch = sp.getString("ONWATCH_KEY", "");
        if (selectedPlace.equals("位置情報")) {
            userLatitude = sp.getFloat("LAST_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("LAST_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        } else {
            userLatitude = sp.getFloat("SELECTED_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("SELECTED_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        }

        // 台風情報を取得
        this.typhoonInfos = getIntent().getParcelableArrayListExtra("TYPHOON_INFOS");

        // 選択された台風を取得
        String selectedTyphoonName = getIntent().getStringExtra("SELECTED_TYPHOON");
        // The name from the intent is looked up again here, but selectTyphoon, called right after
        // createView by the spinner, replaces selectedTyphoon with the spinner's choice.
        selectedTyphoon = null;
        for(TyphoonInfo i : typhoonInfos) {
            if (i.getName().equals(selectedTyphoonName)) {
                selectedTyphoon = i;
                break;
            }
        }

        // 画面の高さを取得
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Log.d(getClass().getSimpleName(), "display height = " + point.y);
        this.displayHeight = point.y;

    }

    // 詳細マップのサイズ
    public static final int DETAIL_MAP_WIDTH = 8608;
    /**
     * Pixel size of the full raw map; with DETAIL_MAP_OFFSET it is passed unchanged to every Util
     * conversion, so the crop and all drawn points use the same projection.
     */
    public static final int DETAIL_MAP_HEIGHT = 5124;
    public static final int DETAIL_MAP_OFFSET = -165;

    /*
     * 選択をクリア
     */
    private void unselectTyphoon() {
        // Pushes a null selection through updateView; updateDashboard and updateButtons both have
        // explicit branches for null.
        selectedTyphoon = null;

        // 選択情報を画面に適用
        Log.d(getClass().getSimpleName(), "unselectTyphoon");
        updateView(this.selectedTyphoon);
    }

    /*
     * 台風を選択
     */
    protected void selectTyphoon(int position) {
        // The index comes from the spinner and must be inside typhoonInfos, as setupSpinner
        // guarantees.
        Log.d(getClass().getSimpleName(), "selectTyphoon by Position: " + position);
        selectTyphoon(this.typhoonInfos.get(position));
    }

    /*
     * 台風を選択
     */
    private void selectTyphoon(TyphoonInfo typhoonInfo) {
        // The field is set before updateView, and updateMap reads selectedTyphoon rather than its
        // argument when drawing, so the two must agree.
        this.selectedTyphoon = typhoonInfo;

        // 選択情報を画面に適用
        Log.d(getClass().getSimpleName(), "selectTyphoon by TyphoonInfo: " + selectedTyphoon.getName());
        updateView(this.selectedTyphoon);
    }

    /*
     * 選択された台風の情報をUIに適用
     */
    private void updateView(TyphoonInfo typhoonInfo) {
        Log.d(getClass().getSimpleName(), "updateView ****************************");
        // updateMap runs first because it sets trimRect and the bitmaps; updateButtons then
        // replaces the prev/next listeners with ones bound to this typhoon's positions.
        updateMap(typhoonInfo);
        updateDashboard(typhoonInfo);
        updateButtons(typhoonInfo);
    }

    /*
     * 選択された台風の情報をマップに適用
     */
    private void updateMap(TyphoonInfo typhoonInfo) {
        InputStream is = null;

        // マップクリア
        Log.d(getClass().getSimpleName(), "updateMap");

        // typhoonIcons is static, so icons added to the layout by any instance are removed here
        // before a redraw.
        clearTyphoonIcons();

        // マップ用のImageViewを取得
        TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);
        // Before the first layout pass the view reports 0×0, so fixed fallback sizes keep the
        // aspect-ratio maths below from dividing by zero.
        int mapTop = mapImageView.getTop();
        int mapheight = mapImageView.getHeight();
        if (mapheight == 0) {
            mapheight = 357;
        }
        int mapLeft = mapImageView.getLeft();
        int mapWidth = mapImageView.getWidth();
        if (mapWidth == 0) {
            mapWidth = 488;
        }

        // 台風の全経路を含む緯度経度の範囲を求める
        List<Position> positions = typhoonInfo.getPositions();
        // Bounds start inverted so the first position sets both ends of each range; with an empty
        // position list they stay inverted.
        float min_lat = 90.0f;
        float max_lat = -90.0f;
        float min_long = 360.0f;
        float max_long = 0.0f;
        for (Position position : positions) {
            // マイナスを含む経度を0--360の正数にする
            float latitude = position.getLatitude();
            // Negative longitudes become 0–360 values, so −170 becomes 190 while 140 stays 140
            // ((140 + 360) % 360).
            float longitude = (position.getLongitude() + 360.0f) % 360.0f;
            if (longitude < min_long) {
                min_long = longitude;
            }

            if (longitude > max_long) {
                max_long = longitude;
            }

            if (latitude < min_lat) {
                min_lat = latitude;
            }

            if (latitude > max_lat) {
                max_lat = latitude;
            }
        }
        Log.d(getClass().getSimpleName(), "Typhoon area is longitude : " + min_long + ", " + max_long + " latitude : " + min_lat + ", " + max_lat);

        // 経度を0--360の範囲に正規化
        min_long = (360.0f + min_long) % 360.0f;
        max_long = (360.0f + max_long) % 360.0f;

        // 緯度経度を座標に変換
        Log.d(getClass().getSimpleName(), "Typhoon area is longitude : " + min_long + ", " + max_long + " latitude : " + min_lat + ", " + max_lat);
        // The smallest longitude is paired with the largest latitude and the result is treated as
        // the top-left corner, with the opposite pairing as bottom-right.
        Point min = Util.LatLongToMap(min_long, max_lat, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
        Point max = Util.LatLongToMap(max_long, min_lat, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
        int left = min.x;
        int top = min.y;
        int right = max.x;
        int bottom = max.y;
        Log.d(getClass().getSimpleName(), "Trim map : x1 = " + left + ", y1 = " + top + ", x2 = " + right + ", y2 = " + bottom);

        // 中心点
        int centerX = (left + right) / 2;
        int centerY = (top + bottom) / 2;
        int l = left;
        int r = right;
        int t = top;
        int b = bottom;

        int w = r - l;
        int h = b - t;
        Log.d(getClass().getSimpleName(), "w = " + w + ", h = " + h);

        // ある程度のサイズに制限
        if (w < 1024) {
            w = 1024;
            l = centerX - w / 2;
            r = centerX + w / 2;
        }
        if (h < 1024) {
            h = 1024;
            t = centerY - h / 2;
            b = centerY + h / 2;
        }

        // 表示フレームの縦横比に合わせて矩形を補正
        Log.d(getClass().getSimpleName(), "frameWidth = " + mapWidth + ", frameHeight = " + mapheight);

        // x方向余裕
        if (w * mapheight < h * mapWidth) {
            float frw = (float)h * (float)mapWidth/ (float)mapheight;
            l = (int)((float)centerX - frw / 2F);
            r = (int)((float)centerX + frw / 2F);
        }
        // y方向余裕
        else if (w * mapheight > h * mapWidth) {
            // The height grows the same way when the box is relatively wider than the frame; when
            // the ratios are equal neither branch runs.
            float frh = (float)w * (float)mapheight/(float)mapWidth;
            t = (int)((float)centerY - frh / 2F);
            b = (int)((float)centerY + frh / 2F);
        }

        // 斜め表示なので余裕を持たせ、高さは傾きの分だけ広げる
        int adjusted_w = 0;
        int adjusted_h = 0;

        // The tilt divides the height by sin 45° ≈ 0.7071, so the cropped strip still fills the
        // view after the bird's-eye projection shortens it.
        float angle = BIRDEYE_ANGLE;
        float rangle = (float)(Math.PI * angle / 180.0f);
        // adjusted_w and adjusted_h are then used as half-sizes, so the crop is 2 × 1.2 times the
        // fitted box: r − l = 1399 gives adjusted_w = 1678 and a crop 3356 pixels wide, and b − t
        // = 1024 gives adjusted_h = 1737 and a height of 3474.
        adjusted_w = (int)((float)(r - l) * MAP_MARGIN);
        adjusted_h = (int)((float)(b - t) * MAP_MARGIN / Math.sin(rangle));

        // 変換後のビットマップサイズは事前に求めたものの中心を保った矩形とする
        l = centerX - adjusted_w;
        r = centerX + adjusted_w;
        t = centerY - adjusted_h;
        b = centerY + adjusted_h;

        Log.d(getClass().getSimpleName(), "Trim map : l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);

        // 詳細用マップを取得
        try {
            // BitmapRegionDecoder reads only the crop rectangle from the raw resource instead of
            // decoding the whole 8608×5124 image into memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            is = getResources().openRawResource(R.raw.detail_map);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
            options.inJustDecodeBounds = false;
            Rect rect = new Rect(l, t, r, b);
            // trimRect is shared: convertPositionToCoordinateInFrame, drawTyphoonOnMap and the
            // chaser's labels all subtract it, so it has to describe exactly the region decoded
            // here.
            trimRect = rect;
            Bitmap region = decoder.decodeRegion(rect, options);
            // The decoded region is copied into a mutable ARGB_8888 bitmap so drawTyphoonOnMap can
            // wrap it in a Canvas; the decoder and the original region are then recycled.
            detailMapBitmap = region.copy(Bitmap.Config.ARGB_8888, true);
            region.recycle();
            decoder.recycle();
        } catch (IOException e) {
            // Read failures are only logged and out-of-memory errors are swallowed; the drawing
            // below runs only when detailMapBitmap is non-null.
            Log.d(getClass().getSimpleName(), e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            ;
        } finally {
            // The resource stream is closed in finally so it is released whether decoding
            // succeeds, throws IOException or runs out of memory.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }
        }

        if (detailMapBitmap != null) {

            // マップに種別を描画
            Position position = selectedTyphoon.getPosition(0);
            Log.d(getClass().getSimpleName(), "Map : width = " + mapWidth + ", height = " + mapheight + " at (" + mapLeft + "," + mapTop + ")");

            // 現時点での強風域などを描画
            // 全種別を描画
            if (selectedTyphoon != null) {
                // Draws the track, the wind areas and the user pin on detailMapBitmap, and creates
                // the overlay bitmap and canvas that updateSelector needs later.
                drawTyphoonOnMap(trimRect, selectedTyphoon);
            }

            // The zoom is reset before the bird's-eye matrix is applied, so the tilt starts from
            // the unzoomed crop.
            mapImageView.resetZoom();

            // 切り出した画像をバードアイ表示
            if (birdseye) {

                setBirdsEye();
                mapImageView.setBirdseyeMode(birdseye);
            }
        }

        // 更新時刻をダッシュボードに表示
        SimpleDateFormat df = new SimpleDateFormat(getString(R.string.data_format_detail_time_display));
        // The update time goes through updateTimer, which parses each character as a digit, so
        // this format has to produce digits only, one per image slot.
        df.setTimeZone(TimeZone.getDefault());
        String jstDate = df.format(typhoonInfo.getUpdate());
        updateTimer(jstDate);

        // 現地点にズーム
        TyphoonChaser typhoonChaser = new TyphoonChaser(mapImageView, typhoonInfo, DetailActivity.FIRST_CHASE_SCALE, DetailActivity.LAST_CHASE_SCALE, true);
        // 効果をつけるためにちょっと時間をおいてからアニメーションを実行
        handler.removeCallbacksAndMessages(null);
        // Cancelling every pending callback first stops a chaser from a previous selection, so
        // only one chaser walks the map at a time; the new one starts 500 ms later.
        handler.postDelayed(typhoonChaser, CHASER_INIT_DELAY);
    }


    /*
     * ズームコールバック
     */
    private class AfterZoomCallback implements TouchImageView.ZoomFinishCallback {

        /**
         * auto is true while the chaser is stepping; then positions is null and updateSelector
         * labels only the shown point. With auto false it walks positions, so a non-null list must
         * be given.
         */
        private boolean auto;
        private Position position;
        private List<Position> positions;

        public AfterZoomCallback(boolean auto, Position position, List<Position> positions) {
            this.auto = auto;
            this.position = position;
            this.positions = positions;
        }

        /**
         * Runs once the view's zoom animation ends, so the selector is drawn where the map has
         * come to rest.
         */
        @Override
        public void onFinishZoom() {
            // 暴風域セレクタと予報時刻を描画
            updateSelector(position, auto, positions);

        }
    }

    /*
     * 時間変更ボタンの押下時リスナ
     */
    private class NextButtonOnClickListener implements View.OnClickListener {

        /**
         * Captures the typhoon's position list when created; updateButtons builds a new listener
         * on every updateView, so the list matches the shown typhoon.
         */
        private TyphoonInfo typhoonInfo;

        private List<Position> positions;

        public NextButtonOnClickListener(TyphoonInfo typhoonInfo) {
            this.typhoonInfo = typhoonInfo;
            this.positions = typhoonInfo.getPositions();
        }

        @Override
        public void onClick(View v) {
            // positionIndex is shared with the prev button and the chaser; it is moved before the
            // bounds check, and updatePositionButtons then disables next once the index reaches
            // the last position.
            positionIndex++;

            // 現在値を表示
            int last = positions.size();
            if (positionIndex < last) {
                Position position = positions.get(positionIndex);
                // The frame point depends on trimRect from the latest updateMap, so it matches the
                // bitmap now shown.
                Point point = convertPositionToCoordinateInFrame(position);
                Log.d(getClass().getSimpleName(), "index = " + positionIndex + ", Zoom to " + point);

                // ズーム
                TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);
                TouchImageView.ZoomFinishCallback callback = new AfterZoomCallback(false, position, positions);
                // Zooms at the fixed chase scale with a non-auto callback, so after the animation
                // every forecast time is labelled and this point is drawn in the current colour.
                mapImageView.animationZoomTo(LAST_CHASE_SCALE, point.x, point.y, callback);

                // 日時を変更
                updateExpectedTime(position.getUpdateInMillis());

                // 風速を変更
                updateMaxWind(position.getVelocity());
            }

            // 日時変更ボタンを更新
            updatePositionButtons(typhoonInfo.getCurrentPositionIndex(), positions.size() - 1, positionIndex);
        }
    }


    /*
     * 時間変更ボタンの押下時リスナ
     */
    private class PrevButtonOnClickListener implements View.OnClickListener {

        private TyphoonInfo typhoonInfo;

        private List<Position> positions;

        public PrevButtonOnClickListener(TyphoonInfo typhoonInfo) {
            this.typhoonInfo = typhoonInfo;
            this.positions = typhoonInfo.getPositions();
        }

        @Override
        public void onClick(View v) {
            // Same as the next button but backwards; at index below 0 no zoom happens, and
            // updatePositionButtons keeps prev disabled at or before the current position index.
            positionIndex--;

            // 現在値を表示
            if (positionIndex >= 0) {
                Position position = positions.get(positionIndex);
                Point point = convertPositionToCoordinateInFrame(position);
                Log.d(getClass().getSimpleName(), "index = " + positionIndex + ", Zoom to " + point);

                // ズーム
                TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);
                TouchImageView.ZoomFinishCallback callback = new AfterZoomCallback(false, position, positions);
                // Uses the same non-auto callback as the next button, so a manual step always
                // labels all forecast times.
                mapImageView.animationZoomTo(LAST_CHASE_SCALE, point.x, point.y, callback);

                // 日時を変更
                updateExpectedTime(position.getUpdateInMillis());

                // 風速を変更
                updateMaxWind(position.getVelocity());
            }

            // 日時変更ボタンを更新
            updatePositionButtons(typhoonInfo.getCurrentPositionIndex(), positions.size() - 1, positionIndex);
        }
    }

    /*
     * 監視ボタンと解除ボタンの押下時リスナ
     */
    private class WatchButtonOnClickListener implements View.OnClickListener {

        // trueなら監視、falseなら解除
        private boolean function;

        public WatchButtonOnClickListener(boolean function) {
            this.function = function;
        }

        @Override
        public void onClick(View view) {
            // Storing the selected typhoon's name marks it as watched; the empty string stands for
            // no watched typhoon, as read back in createView and updateButtons.
            if (function) {
                typhoonOnWatch = selectedTyphoon.getName();
            } else {
                typhoonOnWatch = "";
            }
            Log.d(getClass().getSimpleName(), "Set " + typhoonOnWatch + " as watched in preference");

            // 監視対象を保存
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DetailActivity.this);
            // commit writes the preference synchronously before the buttons are refreshed.
            sp.edit().putString("ONWATCH_KEY", typhoonOnWatch).commit();

            // Refreshes the watch and release buttons against the new typhoonOnWatch value.
            updateButtons(selectedTyphoon);
        }
    }

    /*
     * 戻るボタンの押下時リスナ
     */
    private class ReturnButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // 選択中の台風を呼び出し元に返す
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            // The selected typhoon is returned through putSerializable, so TyphoonInfo must be
            // Serializable as well as Parcelable for this to compile.
            bundle.putSerializable("SELECT_IN_DETAIL_KEY", selectedTyphoon);
            data.putExtras(bundle);
            // RESULT_OK with the bundle is delivered to the caller's result handler once finish
            // closes this screen.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /*
     * 海里をマップ上のドット数に変換
     */
    private float convertNMileToDot(float n_mile) {

        // 海里 → キロメートル → 地球一周に対するドット数
        return DETAIL_MAP_WIDTH * (n_mile * MainActivity.NMILE_TO_KM) / MainActivity.EARTH_CIRCUMHENCE;
    }

    /*
     * 風速範囲を描画
     */
    private void drawWindArea(Canvas canvas, Point center, Position.direction direction, Position.wind wind, float radius) {
        // Draws one 90° wedge of a wind radius; the band chooses the colour and the quadrant
        // chooses where the wedge starts.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int windColorID = 0;
        switch (wind) {
            case R064:
                windColorID = getResources().getColor(R.color.wind_high);
                break;
            case R050:
                windColorID = getResources().getColor(R.color.wind_middle);
                break;
            case R034:
                windColorID = getResources().getColor(R.color.wind_low);
                break;
        }
        paint.setColor(windColorID);

        // The oval is the full circle of the given radius in pixels around the centre; drawArc
        // cuts one quarter out of it.
        RectF oval = new RectF(center.x - radius ,center.y -radius, center.x + radius, center.y + radius);
        float baseAngle = 0.0F;
        // Quadrants are measured clockwise from north: NE 0°, SE 90°, SW 180°, NW 270°.
        switch (direction) {
            case NE:
                // NORTHから時計回り
                baseAngle = 0.0F;
                break;
            case SE:
                baseAngle = 90.0F;
                break;
            case SW:
                baseAngle = 180.0F;
                break;
            case NW:
                baseAngle = 270.0F;
                break;
        }

        // drawArc counts 0° at three o'clock and turns clockwise, so 90° is subtracted; NE becomes
        // −90° (twelve to three o'clock) and SW becomes 90° (six to nine o'clock).
        baseAngle -= 90.0F;

        // 90度分の扇形を描画
        float sweepAngle = 90F;
        // useCenter true closes the arc through the centre, giving a filled pie wedge rather than
        // a bare arc.
        canvas.drawArc(oval, baseAngle, sweepAngle, true, paint);
    }

    /*
     * 経路を描画
     */
    private void drawCourse(Canvas canvas, Point src, Point dst, boolean longdash) {
        // Draws one leg of the track in a 1-pixel stroke; callers pass isPast of the leg's end
        // point as longdash.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0F);
        int green = getResources().getColor(R.color.green);
        int colorID = green;

        // 予報経路は破線で描画
        if (longdash == false) {
            // A leg that ends at a forecast point is drawn in the future colour with a 5-on, 2-off
            // dash pattern.
            colorID = getResources().getColor(R.color.course_on_map_future);
            PathEffect longDashEffect = new DashPathEffect(new float[] {5, 2}, 0);
            paint.setPathEffect(longDashEffect);
        } else {
            // A leg that ends at a past point is drawn as a solid line in the past colour.
            colorID = getResources().getColor(R.color.course_on_map_past);
        }
        paint.setColor(colorID);

        canvas.drawLine(src.x, src.y, dst.x, dst.y, paint);
    }

    /*
     * 文字を描画
     */
    private void drawTextOnMap(Canvas canvas, Point coordinate, String str, int colorID) {

        // colorID is a colour resource id, resolved here; the same colour is used for the text and
        // for the frame of the label box.
        int color = getResources().getColor(colorID);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(10F);
        paint.setStyle(Paint.Style.FILL);

        // 幅を取得
        float textwidth = paint.measureText(str);

        // 高さを取得
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textheight = fontMetrics.ascent + fontMetrics.descent;

        // 背景の矩形を描画
        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setTextSize(10F);
        backPaint.setColor(getResources().getColor(R.color.black_overlay));
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setStrokeWidth(5.0F);

        // 枠も描画
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setTextSize(10F);
        framePaint.setColor(color);
        framePaint.setStyle(Paint.Style.STROKE);

        // The label sits 50 pixels right of the point with 5 pixels of padding. For a point (100,
        // 200), a text width of 40, ascent −9 and descent 3, the box runs from x 145 to 195 and y
        // 186 to 208.
        float x1 = coordinate.x + 50 - 5;
        float x2 = coordinate.x + 50 + textwidth + 5F;
        float y1 = coordinate.y + fontMetrics.ascent - 5F;
        float y2 = coordinate.y + fontMetrics.descent + 5F;

        // The dark box is filled first and the frame stroked second, so the text drawn last stays
        // readable on top of both.
        RectF balloon = new RectF(x1, y1, x2, y2);
        canvas.drawRect(balloon, backPaint);
        canvas.drawRect(balloon, framePaint);

        // 文字描画
        canvas.drawText(str, coordinate.x + 50, coordinate.y, paint);
    }

    /*
     * 台風の全経路をフレーム内座標に変換
     */
    private List<Point> getPhyhoonPointsInFrame(TyphoonInfo info) {
        // 緯度経度を動的な描画対象である画面フレームに合わせた変換
        List<Position> positions = info.getPositions();
        // Converts every position in list order, so the returned points line up index by index
        // with getPositions.
        List<Point> courses = new ArrayList<Point>();
        for (Position position : positions) {
            Point point = convertPositionToCoordinateInFrame(position);
            courses.add(point);
        }
        return courses;
    }

    /*
     * 緯度経度を描画対象フレーム内座標に変換
     */
    private Point convertPositionToCoordinateInFrame(Position position) {

        // Two steps: full-map pixel coordinates from Util.LatLongToMap, then a point relative to
        // the cropped frame using trimRect, which must already be set by updateMap.
        float latitude = position.getLatitude();
        float longitude = position.getLongitude();
        Log.d(getClass().getSimpleName(), "converPotisionToCoordinateInFrame : lat = " + latitude + ", long = " + longitude);
        Point coordinate = Util.LatLongToMap(longitude, latitude, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
        Point point = Util.coordinateInFrame(coordinate, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, trimRect);

        return point;
    }

    /*
     * 予報地点ごとの表示間隔
     */
    private static final int CHASER_DELAY = 2500;

    /**
     * Time in milliseconds before the first chaser step; forecast steps then wait CHASER_DELAY,
     * 2500 ms, each.
     */
    private static final int CHASER_INIT_DELAY = 500;

    /*
     * ハンドラ用タイマータスク
     */
    private class TyphoonChaser implements Runnable {

        /**
         * Fields hold the walk's progress between handler callbacks; index is the next list
         * position to show and scale the zoom for the next step.
         */
        private TouchImageView view;

        private List<Position> positions;

        private TyphoonInfo typhoonInfo;

        private int index = 0;

        private float scale = 1F;

        private float firstScale = 1.0F;
        private float lastScale = 1.0F;

        /**
         * scaleSteps starts at 1 and gains one per forecast position in the constructor.
         */
        private int scaleSteps = 1;

        private float scaleDelta = 0.0F;

        private int delay = CHASER_DELAY;

        /**
         * returnToCurrent requests one extra step back to the current position after the list is
         * done; toExit marks that step so it gets a full, non-auto label pass.
         */
        private boolean returnToCurrent = false;

        private boolean toExit = false;

        public TyphoonChaser(TouchImageView view, TyphoonInfo typhoonInfo, float firstScale, float lastScale, boolean returnToCurrent) {
            this.view = view;
            this.typhoonInfo = typhoonInfo;
            this.positions = typhoonInfo.getPositions();
            this.firstScale = firstScale;
            this.scale = firstScale;
            this.lastScale = lastScale;
            this.returnToCurrent = returnToCurrent;
            // With three forecast points scaleSteps becomes 4, so scaleDelta is (12 − 12) / 4 = 0
            // for the scale pair used here.
            for(Position position: positions) {
                if (!position.isPast()) {
                    scaleSteps++;
                }
            }
            scaleDelta = (lastScale - firstScale) / scaleSteps;
        }

        /**
         * Each run shows one step and reposts itself on the shared handler; the chain ends only by
         * the return in the final label pass or when the handler's callbacks are cleared.
         */
        @Override
        public void run() {
            Position position;

            SimpleDateFormat df = new SimpleDateFormat(getString(R.string.data_format_detail_time_display));
            df.setTimeZone(TimeZone.getDefault());

            // First phase: every position in list order, also moving the shared positionIndex so
            // the prev/next buttons continue from here.
            if (index < positions.size()) {

                // 現在値を表示
                position = positions.get(index);

                // 位置変更
                positionIndex = index;
                index++;

            } else {

                // 終了
                if (returnToCurrent) {
                    // 現在値を表示
                    position = typhoonInfo.getCurrentPosition();

                    // 位置変更
                    positionIndex = positions.indexOf(position);
                    // One step back to the current position; toExit makes its zoom use the
                    // non-auto callback, and clearing returnToCurrent sends the next run to the
                    // final label pass.
                    returnToCurrent = false;
                    toExit = true;

                    // 日時変更ボタンを更新
                    updatePositionButtons(typhoonInfo.getCurrentPositionIndex(), positions.size() - 1, positionIndex);
                } else {
                    // 全予報地点の予報時刻を描画
                    SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.data_format_update_time_on_map));
                    // Final pass: labels every forecast time on the overlay and returns without
                    // reposting, which ends the chain.
                    for (Position aPosition : positions) {
                        if (aPosition.isPast() == false) {

                            // 予報日時の取得
                            Log.d(getClass().getSimpleName(), "draw date time for position " + positions.indexOf(aPosition));
                            float latitude = aPosition.getLatitude();
                            float longitude = aPosition.getLongitude();
                            Point point = Util.LatLongToMap(longitude, latitude, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
                            Point point2 = Util.coordinateInFrame(point, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, trimRect);
                            Date date = new Date(aPosition.getUpdateInMillis());
                            String str = df2.format(date);
                            drawTextOnMap(overlayCanvas, point2, str, R.color.update_on_map_future);
                        }
                    }
                    return;
                }
            }
            // For two past and two forecast points, runs 1 and 2 skip ahead with no wait, runs 3
            // and 4 zoom and wait 2500 ms each, run 5 goes back to the current position, and run 6
            // draws all labels and stops.
            Point point = convertPositionToCoordinateInFrame(position);
            Log.d(getClass().getSimpleName(), "index = " + index + "" + ", position = " + position + ", Zoom to " + point);

            // 過去はアニメーション無し
            if (position.isPast() == false) {

                Log.d(getClass().getSimpleName(), "no past");

                // 日時変更の表示
                updateExpectedTime(position.getUpdateInMillis());

                // 風速を変更
                updateMaxWind(position.getVelocity());

                // 中央にもってきて拡大
                TouchImageView.ZoomFinishCallback callback;
                // Only the return-to-current step labels all forecast times; ordinary steps label
                // just the point on screen.
                if (toExit) {
                    callback = new AfterZoomCallback(false, position, positions);
                    toExit = false;
                } else {
                    // 自動送り中は表示中の地点の予報時刻だけを描画
                    callback = new AfterZoomCallback(true, position, null);
                }
                // The first forecast step zooms at firstScale and every later one at lastScale.
                view.animationZoomTo(scale, point.x, point.y, callback);

                // 現在までのズーム率を変更
                scale = lastScale;
                // 次の地点まで待つ
                delay = CHASER_DELAY;

            } else {

                // Past points get no zoom and no dashboard update, and a delay of 0 moves on to
                // the next point at once.
                Log.d(getClass().getSimpleName(), "past");

                // 過去のときは待たずに次へ
                delay = 0;
            }

            // 次に動かす
            handler.postDelayed(this, delay);
        }
    }

    /*
     * 再開時に選択された台風をスピナーに反映
     */
    @Override
    protected void onResume() {
        // Re-selects the shown typhoon in the spinner; the lookup is by name, in typhoonInfos
        // order, which matches the adapter order.
        super.onResume();

        Log.d(getClass().getSimpleName(), "onResume");

        // 選択された台風のスピナーでの位置を取得してセット
        int position = 0;
        for(TyphoonInfo i : typhoonInfos) {
            if (i.getName().equals(selectedTyphoon.getName())) {
                Log.d(getClass().getSimpleName(), "Selected Typhonn is found at " + position);
                Spinner spinner = (Spinner)findViewById(R.id.detail_spinner);
                // setSelection with animate true changes the spinner's selection to the found
                // index.
                spinner.setSelection(position, true);
                break;
            }
            position++;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onDestroy() {
        // Clears pending chaser steps before the activity goes away, so none runs against
        // destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /*
     * ダッシュボードを現在値に合わせて更新
     */
    private void updateDashboard(TyphoonInfo typhoonInfo) {

        // 画面の高さに合わせてサイズを調整
        float textSize = this.displayHeight * 18 / this.STARNDARD_HEIGHT;

        // Text size scales with screen height in integer maths: a 1280-pixel display gives 1280 ×
        // 18 / 854 = 26 px; the setText calls below are skipped only in size, not for null.
        TextView centerPressureTitle = (TextView)findViewById(R.id.center_pressure_title);
        centerPressureTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView centerPressureText = (TextView)findViewById(R.id.center_pressure_text);
        centerPressureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView typeTitle = (TextView)findViewById(R.id.type_title);
        typeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView typeText = (TextView)findViewById(R.id.type_text);
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView locationTitle = (TextView)findViewById(R.id.location_title);
        locationTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView locationText = (TextView)findViewById(R.id.location_text);
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // 文字列を作ってダッシュボードに反映
        if (typhoonInfo == null) {
            centerPressureText.setText("");
            typeText.setText("");
            locationText.setText("");
        } else {
            // A pressure of 0 is shown as the no-information string rather than formatted.
            if (typhoonInfo.getAtmosphere() != 0) {
                String atmosphericPressureFormat = getString(R.string.format_dashboard_atomosphere);
                centerPressureText.setText(String.format(atmosphericPressureFormat, typhoonInfo.getAtmosphere()));
            } else {
                centerPressureText.setText(R.string.no_info);
            }

            typeText.setText(typhoonInfo.getType());

            Position position = typhoonInfo.getCurrentPosition();
            // The hemisphere letter needs a strictly positive value, so latitude 0 shows as S and
            // longitude 0 as W; −12.5 becomes "12.5S".
            String ns = position.getLatitude() > 0.0F?"N":"S";
            String latitude = Math.abs(position.getLatitude()) + ns;
            String ew = position.getLongitude() > 0.0F?"E":"W";
            String longtitude = Math.abs(position.getLongitude()) + ew;
            locationText.setText(latitude + " " + longtitude);
        }
    }

    /*
     * 監視ボタンと解除ボタンのオン・オフを更新
     */
    private void updateButtons(TyphoonInfo typhoonInfo) {
        // Three states: no typhoon disables both buttons; the watched typhoon enables only
        // release; any other typhoon enables only watch.
        ImageView watch_on_button = (ImageView)findViewById(R.id.watch_on_button_detail);
        ImageView watch_off_button = (ImageView)findViewById(R.id.watch_off_button_detail);
        // Each state also switches the button images, so the image shows the state and not only
        // the enabled flag.
        if(typhoonInfo == null) {
            watch_on_button.setEnabled(false);
            watch_on_button.setImageResource(R.drawable.kanshi_off);
            watch_off_button.setEnabled(false);
            watch_off_button.setImageResource(R.drawable.kaijyo_off);
        } else if (typhoonInfo.getName().equals(typhoonOnWatch)) {
            // 監視中の台風の場合
            watch_on_button.setEnabled(false);
            watch_on_button.setImageResource(R.drawable.kanshi_on);
            watch_off_button.setEnabled(true);
            watch_off_button.setImageResource(R.drawable.kaijyo_normal);
        } else {
            // 監視していない台風の場合
            watch_on_button.setEnabled(true);
            watch_on_button.setImageResource(R.drawable.kanshi_normal);
            watch_off_button.setEnabled(false);
            watch_off_button.setImageResource(R.drawable.kaijyo_on);
        }

        // 日時指定のボタンにリスナを設定
        ImageView prevButton = (ImageView)findViewById(R.id.prev_time);
        // New prev and next listeners are built on every call, so they always read the positions
        // of the typhoon passed in.
        prevButton.setOnClickListener(new PrevButtonOnClickListener(typhoonInfo));

        ImageView nextButton = (ImageView)findViewById(R.id.next_time);
        nextButton.setOnClickListener(new NextButtonOnClickListener(typhoonInfo));
    }

    /*
     * 暴風域セレクタを描画
     */
    private void updateSelector(Position position, boolean auto, List<Position> positions) {

        // Drawing detailMapBitmap over the overlay first wipes the previous selector and labels.
        overlayCanvas.drawBitmap(detailMapBitmap, 0F, 0F, null);
        float lat = position.getLatitude();
        float lng = position.getLongitude();
        // The bearing from the typhoon to the user picks one of four quadrants: under 90° gives 0,
        // under 180° gives 1, under 270° gives 2, otherwise 3; 200° selects index 2.
        float rotation = Util.angleFromPointToPoint(lng, lat, userLongitude, userLatitude);
        float dist = Util.distanceBetweenPoints(lng, lat, userLongitude, userLatitude);
        int wind = 0;
        if (rotation < 90.0F) {
            wind = 0;
        } else if (rotation < 180.0F) {
            wind = 1;
        } else if (rotation < 270.0F) {
            wind = 2;
        } else {
            wind = 3;
        }
        // Wind radii arrays hold four values, indexed by the quadrant from above and compared with
        // the distance after conversion by NMILE_TO_KM.
        float r34[] = position.getR34();
        if (r34 != null) {
            int selectorId = R.drawable.selecter_blue;
            // 高い優先度の暴風域から判定してセレクターの色を変更
            if (position.getR64() != null && dist < position.getR64()[wind] * MainActivity.NMILE_TO_KM) {
                // Checked from the strongest band down: inside the R64 radius gives red, else R50
                // orange, else R34 green, and outside all of them blue.
                selectorId = R.drawable.selecter_red;
            } else if (position.getR50() != null && dist < position.getR50()[wind] * MainActivity.NMILE_TO_KM) {
                selectorId = R.drawable.selecter_orange;
            } else if (position.getR34() != null && dist < position.getR34()[wind] * MainActivity.NMILE_TO_KM) {
                selectorId = R.drawable.selecter_green;
            }

            // 表示を最大暴風域に合わせて補正
            float apara = 0F;
            // The selector is sized to the largest of the four R34 radii.
            for (float p : r34) {
                if (p > apara) {
                    apara = p;
                }
            }
            // The half-size is that radius in map pixels times 1.6; a radius of 50 pixels gives c
            // = 80 and a 160×160 selector.
            int c = (int) (convertNMileToDot(apara) * SELECTOR_SCALE);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), selectorId);
            int size = bitmap.getWidth();
            int size2 = bitmap.getHeight();

            Point point = convertPositionToCoordinateInFrame(position);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The selector bitmap is stretched into a square centred on the typhoon's frame point.
            Rect dst = new Rect(point.x - c, point.y - c, point.x + c, point.y + c);
            overlayCanvas.drawBitmap(bitmap, src, dst, null);

            // 自動送り中は表示中の地点の予報時刻を描画
            if (auto) {
                // While stepping automatically only this point's forecast time is labelled, in the
                // future colour.
                SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.data_format_update_time_on_map));
                df2.setTimeZone(TimeZone.getDefault());
                Date date = new Date(position.getUpdateInMillis());
                String str = df2.format(date);
                drawTextOnMap(overlayCanvas, point, str, R.color.update_on_map_future);
            } else {
                // 全予報地点の予報時刻を描画し、選択中の地点は色を変える
                SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.data_format_update_time_on_map));
                // Manual steps label every forecast time; the shown position is matched by
                // reference, which works because it comes from this same list.
                for (Position aPosition : positions) {
                    if (aPosition.isPast() == false) {

                        // 予報日時の取得
                        Log.d(getClass().getSimpleName(), "draw date time for position " + positions.indexOf(aPosition));
                        float latitude = aPosition.getLatitude();
                        float longitude = aPosition.getLongitude();
                        Point point2 = Util.LatLongToMap(longitude, latitude, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
                        Point point3 = Util.coordinateInFrame(point2, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, trimRect);
                        Date date = new Date(aPosition.getUpdateInMillis());
                        String str = df2.format(date);
                        int colorID;
                        if (aPosition == position) {
                            colorID = R.color.update_on_map_current;
                        } else {
                            colorID = R.color.update_on_map_future;
                        }
                        drawTextOnMap(overlayCanvas, point3, str, colorID);
                    }
                }
            }


        } else {

            // データがない場合は点の予報時刻を描画
            SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.data_format_update_time_on_map));
            // Positions without R34 data get no selector, only their time label.
            df2.setTimeZone(TimeZone.getDefault());
            Date date = new Date(position.getUpdateInMillis());
            String str = df2.format(date);
            Point point = convertPositionToCoordinateInFrame(position);
            drawTextOnMap(overlayCanvas, point, str, R.color.update_on_map_future);
        }
    }

    /*
     * 予想時刻を更新
     */
    private void updateExpectedTime(long time) {

        // ダッシュボードの更新
        Date date = new Date(time);
        // The same time feeds two displays: the digit images through updateTimer and the
        // expected-time text in a second format.
        SimpleDateFormat df = new SimpleDateFormat(getString(R.string.data_format_detail_time_display));
        df.setTimeZone(TimeZone.getDefault());
        String jstTimeString = df.format(date);
        updateTimer(jstTimeString);

        // マップ上の更新
        SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.date_format_detail_time_expected));
        df2.setTimeZone(TimeZone.getDefault());
        String jstTimeString2 = df2.format(date);

        // expected_time shows the second format; updateTimer needs the first one to be all digits.
        TextView expectedTime = (TextView)findViewById(R.id.expected_time);
        expectedTime.setText(jstTimeString2);
    }

    /*
     * 予想風速を更新
     */
    private void updateMaxWind(float knot) {
        // ノットをm/sに変換
        float mps = MainActivity.KNOT_TO_METER * knot;

        // The knot speed has already been converted to metres per second through KNOT_TO_METER
        // before it is formatted.
        String maxWindFormat = getString(R.string.format_map_max_wind);
        String maxWindText = String.format(maxWindFormat, mps);

        TextView maxWind = (TextView)findViewById(R.id.max_wind);
        maxWind.setText(maxWindText);
    }

    /*
     * 日時を数字画像で表示
     */
    private void updateTimer(String time) {

        // All ten digit bitmaps are decoded on each call, so nos[n] is the image for digit n.
        Resources res = getResources();
        Bitmap no0 = BitmapFactory.decodeResource(res, R.drawable.no0);
        Bitmap no1 = BitmapFactory.decodeResource(res, R.drawable.no1);
        Bitmap no2 = BitmapFactory.decodeResource(res, R.drawable.no2);
        Bitmap no3 = BitmapFactory.decodeResource(res, R.drawable.no3);
        Bitmap no4 = BitmapFactory.decodeResource(res, R.drawable.no4);
        Bitmap no5 = BitmapFactory.decodeResource(res, R.drawable.no5);
        Bitmap no6 = BitmapFactory.decodeResource(res, R.drawable.no6);
        Bitmap no7 = BitmapFactory.decodeResource(res, R.drawable.no7);
        Bitmap no8 = BitmapFactory.decodeResource(res, R.drawable.no8);
        Bitmap no9 = BitmapFactory.decodeResource(res, R.drawable.no9);

        Bitmap nos[] = {no0, no1, no2, no3, no4, no5, no6, no7, no8, no9};

        ImageView y0 = (ImageView)findViewById(R.id.y0);
        ImageView y1 = (ImageView)findViewById(R.id.y1);
        ImageView y2 = (ImageView)findViewById(R.id.y2);
        ImageView y3 = (ImageView)findViewById(R.id.y3);
        ImageView m0 = (ImageView)findViewById(R.id.m0);
        ImageView m1 = (ImageView)findViewById(R.id.m1);
        ImageView d0 = (ImageView)findViewById(R.id.d0);
        ImageView d1 = (ImageView)findViewById(R.id.d1);
        ImageView h0 = (ImageView)findViewById(R.id.h0);
        ImageView h1 = (ImageView)findViewById(R.id.h1);

        // Ten image slots take one character each, so the time string must be at most ten
        // characters, all digits.
        ImageView images[] = {y0, y1, y2, y3, m0, m1, d0, d1, h0, h1};

        for(int i = 0; i < time.length(); i++) {
            String numberString = time.substring(i, i + 1);
            // A non-digit character makes parseInt throw, and an eleventh character runs past
            // images; for "0123456789" the fourth slot gets nos[3].
            int number = Integer.parseInt(numberString, 10);
            images[i].setImageBitmap(nos[number]);
        }
    }

    /*
     * 台風アイコンをレイアウトから削除
     */
    private void clearTyphoonIcons() {
        // Removes every icon view added to the detail layout and empties the shared static list,
        // so the next draw starts with none.
        PercentRelativeLayout detailLayout = (PercentRelativeLayout)findViewById(R.id.detail_layout);
        for(ImageView typhoonIcon: typhoonIcons) {
            // Any running animation is cleared before the view is taken out of the layout.
            typhoonIcon.setAnimation(null);
            detailLayout.removeView(typhoonIcon);
        }
        typhoonIcons.clear();
    }

    /*
     * 台風をマップに描画
     */
    private void drawTyphoonOnMap(Rect rect, TyphoonInfo typhoonInfo) {
        Log.d(getClass().getSimpleName(), "drawTyphoonOnMap");

        // The warning image starts at no-caution and only moves up during the loop below.
        int imageId = R.drawable.no_caution;
        ImageView warningImage = (ImageView)findViewById(R.id.warning_image);

        // 描画用のキャンバスを準備
        SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.data_format_update_time_on_map));
        df2.setTimeZone(TimeZone.getDefault());
        // The canvas writes into detailMapBitmap, the mutable copy made in updateMap, so
        // everything drawn here becomes part of the base map.
        detailMapCanvas = new Canvas(detailMapBitmap);

        // ユーザ指定位置を地図上に表示
        Point point = Util.LatLongToMap(userLongitude, userLatitude, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);
        // The user's location goes through the same two-step conversion as the typhoon points, so
        // it is placed relative to trimRect.
        Point myLocation = Util.coordinateInFrame(point, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, this.trimRect);

        Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
        int width = pin.getWidth();
        int height = pin.getHeight();
        Matrix matrix = new Matrix();
        // The pin is shrunk to 5 % and its bottom centre is put on the location: a 400×600 pin
        // becomes 20×30 and is moved to (x − 10, y − 30).
        matrix.setScale(0.05F, 0.05F);
        matrix.postTranslate(myLocation.x - (0.05F * width / 2F), myLocation.y - (0.05F * height));
        detailMapCanvas.drawBitmap(pin, matrix, null);

        // 経路頂点のつなぎ線と現在・過去・未来での予想の矢印、
        boolean first = true;
        Point previous = null;
        // One pass per position draws, in order, the leg from the previous point, the wind areas
        // and the centre pin, and updates the warning level.
        for(Position position : typhoonInfo.getPositions()) {

            boolean status = position.isPast();
            float velocity = position.getVelocity();
            int type = position.getTime();
            float lat = position.getLatitude();
            float lng = position.getLongitude();

            // 方向と距離を算出
            float rotation = Util.angleFromPointToPoint(lng, lat, userLongitude, userLatitude);
            float dist = Util.distanceBetweenPoints(lng, lat, userLongitude, userLatitude);
            Log.d(getClass().getSimpleName(), "angle = " + rotation + ", dist = " + dist);

            // 緯度経度を詳細マップ画像座標
            Point coordinate = Util.LatLongToMap(lng, lat, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);

            // 詳細マップ画像をPercentRelativeLayoutでスクロール・ズームする画像フレームでの座標に変換
            // マップ画像は動的にトリミングされたものなので、トリミングされたマップの左上が(0、0)になる
            Point position2D = Util.coordinateInFrame(coordinate, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, this.trimRect);

            // 前の地点から経路を描画
            if (first == true) {
                // The first position has no previous point, so no leg is drawn for it.
                first = false;
            } else {
                // 経路の描画
                drawCourse(detailMapCanvas, previous, position2D, status);
            }
            // previous keeps this point so the next position's leg starts here.
            previous = position2D;

            // 方向からゾーンのインデックスを算出
            int index = 0;
            // Same quadrant mapping as updateSelector: index 0 to 3 for bearings in 90° steps.
            if (rotation < 90.0F) {
                index = 0;
            } else if (rotation < 180.0F) {
                index = 1;
            } else if (rotation < 270.0F) {
                index = 2;
            } else {
                index = 3;
            }
            Log.d(getClass().getSimpleName(), "zone = " + index);

            // 各暴風域の取得と数値のログ出力
            if (position.getR64() != null) {
                // These log lines only record each radius converted by NMILE_TO_KM for this
                // quadrant; nothing is drawn.
                Log.d(getClass().getSimpleName(), "R64 = " + position.getR64()[index]  * MainActivity.NMILE_TO_KM);
            }
            if (position.getR50() != null) {
                Log.d(getClass().getSimpleName(), "R50 = " + position.getR50()[index]  * MainActivity.NMILE_TO_KM);
            }
            if (position.getR34() != null) {
                Log.d(getClass().getSimpleName(), "R34 = " + position.getR34()[index]  * MainActivity.NMILE_TO_KM);
            }

            // 最悪の暴風域に合わせて警戒画像を変更
            if (position.getR64() != null && dist < position.getR64()[index] * MainActivity.NMILE_TO_KM) {
                // 他の暴風域でオレンジや青をセットされる可能性があるので無条件に
                imageId = R.drawable.keikai_red;
            } else if (position.getR50() != null && dist < position.getR50()[index] * MainActivity.NMILE_TO_KM && (imageId == R.drawable.keikai_green || imageId == R.drawable.no_caution)) {
                // Red is set whenever the R64 test holds; orange only replaces green or
                // no-caution; green only replaces no-caution. The level never drops across
                // positions, so a red from one point stays red when a later point is inside R34
                // only.
                imageId = R.drawable.keikai_orange;
            } else if (position.getR34() != null && dist < position.getR34()[index] * MainActivity.NMILE_TO_KM && imageId == R.drawable.no_caution) {
                // 赤の場合はオレンジや青で上書きしない
                imageId = R.drawable.keikai_green;
            }

            // 暴風域の描画
            float[] wind;

            // 風速34ノット以上の風速域を描画
            wind = position.getR34();
            // Bands are drawn R34, then R50, then R64, so the stronger and usually smaller areas
            // are painted over the weaker ones; the four values go to NE, SE, SW and NW in that
            // order.
            if (wind != null) {
                Log.d(getClass().getSimpleName(), "R34 winds : " + wind[0] + ", " + wind[1] + ", " + wind[2] + ", " + wind[3]);
                // convertNMileToDot turns nautical miles into map pixels as 8608 × km ÷
                // EARTH_CIRCUMHENCE, treating the map width as one full circumference; a radius of
                // a quarter circumference would give 2152 pixels.
                float c = convertNMileToDot(wind[0]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NE, Position.wind.R034, c);
                c = convertNMileToDot(wind[1]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SE, Position.wind.R034, c);
                c = convertNMileToDot(wind[2]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SW, Position.wind.R034, c);
                c = convertNMileToDot(wind[3]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NW, Position.wind.R034, c);
            }

            // 風速50ノット以上の風速域を描画
            wind = position.getR50();
            // Same four quadrants for the 50-knot radius, drawn in the middle colour over the
            // 34-knot areas.
            if (wind != null) {
                Log.d(getClass().getSimpleName(), "R50 winds : " + wind[0] + ", " + wind[1] + ", " + wind[2] + ", " + wind[3]);
                float c = convertNMileToDot(wind[0]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NE, Position.wind.R050, c);
                c = convertNMileToDot(wind[1]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SE, Position.wind.R050, c);
                c = convertNMileToDot(wind[2]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SW, Position.wind.R050, c);
                c = convertNMileToDot(wind[3]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NW, Position.wind.R050, c);
            }

            // 風速64ノット以上の風速域を描画
            wind = position.getR64();
            // Same for the 64-knot radius, drawn last in the high colour.
            if (wind != null) {
                Log.d(getClass().getSimpleName(), "R64 winds : " + wind[0] + ", " + wind[1] + ", " + wind[2] + ", " + wind[3]);
                float c = convertNMileToDot(wind[0]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NE, Position.wind.R064, c);
                c = convertNMileToDot(wind[1]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SE, Position.wind.R064, c);
                c = convertNMileToDot(wind[2]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.SW, Position.wind.R064, c);
                c = convertNMileToDot(wind[3]);
                Log.d(getClass().getSimpleName(), "c = " + c);
                drawWindArea(detailMapCanvas, position2D, Position.direction.NW, Position.wind.R064, c);
            }

            // 台風の中心点を描画
            int index2D;
            // Past points get the past pin. Otherwise the speed picks a knot band (<34, <48, <64,
            // <85, <105, <135, else), and getTime() equal to 0 picks the _genzai drawable over the
            // _yosou one; 70 knots with time 0 gives pin_64_84kt_genzai.
            if (status == true) {
                index2D = R.drawable.pin_kako;
            } else if (velocity < 34.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_33kt_genzai;
                } else {
                    index2D = R.drawable.pin_33kt_yosou;
                }
            } else if (velocity < 48.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_34_47kt_genzai;
                } else {
                    index2D = R.drawable.pin_34_47kt_yosou;
                }
            } else if (velocity < 64.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_48_63kt_genzai;
                } else {
                    index2D = R.drawable.pin_48_63kt_yosou;
                }
            } else if (velocity < 85.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_64_84kt_genzai;
                } else {
                    index2D = R.drawable.pin_64_84kt_yosou;
                }
            } else if (velocity < 105.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_85_104kt_genzai;
                } else {
                    index2D = R.drawable.pin_85_104kt_yosou;
                }
            } else if (velocity < 135.0F) {
                if (type == 0) {
                    index2D = R.drawable.pin_105_134kt_genzai;
                } else {
                    index2D = R.drawable.pin_105_134kt_yosou;
                }
            } else {
                if (type == 0) {
                    index2D = R.drawable.pin_135kt_genzai;
                } else {
                    index2D = R.drawable.pin_135kt_yosou;
                }
            }
            Bitmap pin2D = BitmapFactory.decodeResource(getResources(), index2D);
            int width2D = pin2D.getWidth();
            int height2D = pin2D.getHeight();
            Matrix matrix2D = new Matrix();
            // The pin is scaled to 8 % and centred on the point, not anchored at its foot like the
            // user pin.
            matrix2D.setScale(0.08F, 0.08F);
            matrix2D.postTranslate(position2D.x - (0.08F * width2D / 2F), position2D.y - (0.08F * height2D / 2F));
            detailMapCanvas.drawBitmap(pin2D, matrix2D, null);

            if (position.isPast() == false) {
                Date date = new Date(position.getUpdateInMillis());
                String str = df2.format(date);
            }

        }


        // 段階勘案注意報を描画
        if (imageId != 0) {
            // The highest warning level found over all positions is shown once, after the loop.
            warningImage.setImageResource(imageId);
        } else {
            // 画像なしにする
            warningImage.setImageBitmap(null);
        }


        // キャンバスの状態を保存
        detailMapCanvas.save(Canvas.ALL_SAVE_FLAG);


        // 現在位置のマップ上での比率を求める
        Position selectedPosition = typhoonInfo.getCurrentPosition();
        float lat = selectedPosition.getLatitude();
        float lon = selectedPosition.getLongitude();
        // The current position is expressed as a fraction of the full 8608×5124 map and passed to
        // setZoom with a zoom of 2.4.
        PointF sourceInRatio = Util.LatLongToMapRatio(lon, lat, DETAIL_MAP_WIDTH, DETAIL_MAP_HEIGHT, DETAIL_MAP_OFFSET);

        TouchImageView mapImageView = (TouchImageView)findViewById(R.id.detail_map);

        // オーバーレイ用にマップをコピー
        overlayBitmap = Bitmap.createBitmap(detailMapBitmap);

        // 現在位置にズームしてオーバーレイ用のマップを表示
        overlayCanvas = new Canvas(overlayBitmap);
        // overlayCanvas draws on the copy created just above, so updateSelector can redraw it from
        // detailMapBitmap without touching the base map.
        Log.d(getClass().getSimpleName(), "Ratio x = " + sourceInRatio.x + ", y = " + sourceInRatio.y);
        mapImageView.setZoom(2.4F, sourceInRatio.x, sourceInRatio.y);
        // The view shows overlayBitmap, not detailMapBitmap, so later drawing on overlayCanvas
        // changes what is on screen.
        mapImageView.setImageBitmap(overlayBitmap);
    }

}
