/*
 * Draws a bitmap through an image matrix built from three pieces of shared state: a zoom factor on
 * top of the fit-to-view scale, a focus point stored as fractions of the image width and height,
 * and an optional bird's-eye matrix. Every setter, bitmap change and size change funnels into
 * updateMatrix. That method rebuilds the whole matrix from this state instead of editing the
 * current one. animationZoomTo interpolates the same state over ZOOM_DURATION and first cancels
 * any running animation. Touches go only to a GestureDetector, and callers attach its double-tap
 * listener.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/*
 * 詳細マップ用のImageView
 * ズーム率と注目点（画像に対する比率）、バードアイ用の変換行列から表示用の行列を作って描画する。
 * タップとダブルタップはGestureDetectorで受けて、登録されたリスナに渡す。
 */
public class TouchImageView extends ImageView {

    // ズーム完了時のコールバック
    public interface ZoomFinishCallback {
        void onFinishZoom();
    }

    // ズームアニメーションの時間
    private static final long ZOOM_DURATION = 500;

    private GestureDetector gestureDetector;

    // 画面に収まる大きさに対する拡大率
    private float zoom = 1F;

    // 画面の中央に置く画像上の点（画像の幅・高さに対する比率）
    private float focusX = 0.5F;
    private float focusY = 0.5F;

    // バードアイ表示用の変換行列と、その行列で描画するかどうか
    private Matrix birdseyeMatrix = new Matrix();
    private boolean birdseyeMode = false;

    private ValueAnimator animator = null;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect; the other scale types
        // ignore the matrix.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // 後続のイベントを受け取るためにtrueを返す
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is delegated, and the view itself never pans or pinches. Zoom changes
        // only through setZoom and animationZoomTo.
        return gestureDetector.onTouchEvent(event);
    }

    /*
     * ズームとバードアイ表示を初期状態に戻す
     */
    public void reset() {
        // The animation is stopped first; otherwise its next frame would call setZoom and
        // overwrite the reset state.
        stopAnimation();
        birdseyeMatrix.reset();
        birdseyeMode = false;
        resetZoom();
    }

    /*
     * 画像全体が収まる表示に戻す
     */
    public void resetZoom() {
        setZoom(1F, 0.5F, 0.5F);
    }

    /*
     * 拡大率と、中央に置く点を画像に対する比率で指定
     */
    public void setZoom(float scale, float xRatio, float yRatio) {
        zoom = scale;
        focusX = xRatio;
        focusY = yRatio;
        updateMatrix();
    }

    /*
     * 画像上の点(x, y)を中央にして指定の拡大率までアニメーションし、終わったらコールバックを呼ぶ
     */
    public void animationZoomTo(final float scale, float x, float y, final ZoomFinishCallback callback) {
        stopAnimation();
        Drawable drawable = getDrawable();
        final float fromZoom = zoom;
        final float fromX = focusX;
        final float fromY = focusY;
        // The target arrives in image pixels and is turned into fractions: x = 300 on a
        // 600-px-wide image gives toX = 0.5. With no drawable the focus stays put and only the
        // zoom animates.
        final float toX = drawable == null ? focusX : x / drawable.getIntrinsicWidth();
        final float toY = drawable == null ? focusY : y / drawable.getIntrinsicHeight();

        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(ZOOM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                // Linear interpolation by the animated fraction: going from zoom 1 to 3, t = 0.5
                // gives zoom 2, and the focus moves halfway the same way.
                setZoom(fromZoom + (scale - fromZoom) * t, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel() also fires onAnimationEnd, so this per-run flag is what tells
            // a finished zoom from one stopped by stopAnimation.
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 次のズームで中断されたときは呼ばない
                if (!canceled && callback != null) {
                    callback.onFinishZoom();
                }
            }
        });
        animator.start();
    }

    public void setBirdseyeMatrix(Matrix matrix) {
        // Copies the values into the owned matrix, so later changes to the caller's matrix do not
        // reach the view until it is set again.
        birdseyeMatrix.set(matrix);
        updateMatrix();
    }

    public void setBirdseyeMode(boolean birdseye) {
        birdseyeMode = birdseye;
        updateMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /*
     * 表示用の行列を作る
     * バードアイ表示中は画像をバードアイ用の行列で変換してから、注目点が中央に来るように拡大・移動する。
     */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // With no drawable, no laid-out size or a non-positive intrinsic size, the current matrix
        // is left unchanged. setImageBitmap and onSizeChanged call this again once the missing
        // piece arrives.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Fit scale times zoom: a 1000×500 image in a 500×500 view gives min(0.5, 1.0) = 0.5, so
        // zoom 2 draws it at 1.0.
        float scale = Math.min((float) viewWidth / width, (float) viewHeight / height) * zoom;

        Matrix matrix = new Matrix();
        // Focus in image pixels. In bird's-eye mode it is mapped through that matrix too, so the
        // same image point ends up centred after the transform.
        float[] focus = {focusX * width, focusY * height};
        if (birdseyeMode) {
            matrix.set(birdseyeMatrix);
            matrix.mapPoints(focus);
        }
        matrix.postScale(scale, scale);
        // Both post-operations act after the bird's-eye transform. The translate puts the scaled
        // focus at the view centre: focus x 250 at scale 1 in a 500-px view gives offset 0.
        matrix.postTranslate(viewWidth / 2F - focus[0] * scale, viewHeight / 2F - focus[1] * scale);
        setImageMatrix(matrix);
    }
}
