/*
 * Shows a straight line or an arrow that can be dragged by either end or by its body. pointO and
 * pointX are the line's ends in view-local coordinates. Each end has a square touch node whose
 * centre sits half a TOUCHBOUND further out along the line. layoutX and layoutY hold the view's
 * offset in its parent, and the overridden layout ignores its arguments and sets the bounds from
 * that offset plus the two node rectangles. On ACTION_DOWN, judgeNode picks what is being dragged.
 * Each ACTION_MOVE applies the raw screen delta through calculateAreaRect and then calls
 * requestLayout, so geometry changes reach the screen through layout.
 */
package com.briribex.kmpdfkit.annotation.shape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.annotation.AnnotationView;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

public class KMPDFLineAnnotView extends View implements AnnotationView {
    private static final String TAG = KMPDFLineAnnotView.class.getSimpleName();

    public enum Shape{
        LINE,
        ARROW,
    }

    enum Touch{
        STARTNODE,
        ENDNODE,
        LINE,
        NULL
    }

    // note 输入相关
    private int modifyIndex = -1;

    // note 长按选中相关
    private String content = "";

    // note 节点相关
    private final static float TOUCHBOUND = KMScreenUtil.dp2px(20);
    /**
     * Radius of the filled dot drawn at the centre of each touch node.
     */
    private final static float NODE_RADIUS = KMScreenUtil.dp2px(3.3f);
    private int nodeLineColor = Config.annotViewFrameLineColor;
    private float nodeLineWidth = KMScreenUtil.dp2px(0.6f);

    // note 线条相关

    private int lineAlpha = 0xFF;
    private int lineColor = Color.RED;
    private float lineWidth = KMScreenUtil.dp2px(1.6f);
    /**
     * Length of each arrowhead side, derived from the line width. For example, a width of 4 gives
     * 4 * 1.414 + 12.726 = 18.382.
     */
    private float trangleLength;
    private Shape shape = Shape.LINE;


    private RectF startTouchNode;
    private RectF endTouchNode;
    /**
     * canMove compares this with the perpendicular distance from the touch to the infinite line
     * through pointO and pointX.
     */
    private float move_PointToLineLength = KMScreenUtil.dp2px(16.6f);   // 判定点到线的距离，判断是否可以移动

    private Paint nodeLinePaint;
    private Paint nodePaint;
    private Paint linePaint;
    private Paint tranglePaint;

    // 线初始化长度：
    private float lineLength = KMScreenUtil.dp2px(33.3f);
    /**
     * pointO is the start of the line and pointX is its end, both in the view's own coordinates.
     */
    private PointF pointO = new PointF();
    private PointF pointX = new PointF();

    /**
     * The view's offset in its parent; layout adds it to the node rectangles to get the view's
     * bounds.
     */
    private float layoutX;
    private float layoutY;

    /**
     * Set on ACTION_DOWN and used by every later ACTION_MOVE in the same gesture to decide what
     * moves.
     */
    private Touch touchMode = Touch.NULL;
    private float oldX;
    private float oldY;
    /**
     * Per-event movement in raw screen pixels since the previous event, not since the gesture
     * began.
     */
    private float translateX;
    private float translateY;

    /**
     * Bounds from the last layout pass, returned by getViewLayoutRectF.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;

    // 判断是保存了还是没保存
    private Status status = Status.UNSAVE;

    public KMPDFLineAnnotView(Context context) {
        this(context, null);
    }

    public KMPDFLineAnnotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFLineAnnotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trangleLength = lineWidth * 1.414f + 6 * 2.121f;
        initPaint();
        // Initial geometry with TOUCHBOUND T and lineLength L: pointO is at (T, T/2) and pointX at
        // (T+L, T/2). The start node spans 0..T and the end node spans T+L..2T+L, so each node
        // centre lies T/2 beyond its end of the line.
        initLine();
        initTouchBound();
    }

    private void initTouchBound() {
        startTouchNode = new RectF(0, 0, TOUCHBOUND, TOUCHBOUND);
        endTouchNode = new RectF(TOUCHBOUND + lineLength, 0, TOUCHBOUND * 2 + lineLength, TOUCHBOUND);
    }

    private void initLine() {
        pointO.x = TOUCHBOUND;
        pointO.y = TOUCHBOUND * 0.5f;
        pointX.x = pointO.x + lineLength;
        pointX.y = pointO.y;
    }


    private void initPaint() {
        nodeLinePaint = new Paint();
        nodeLinePaint.setAntiAlias(true);
        nodeLinePaint.setStyle(Paint.Style.STROKE);
        nodeLinePaint.setColor(nodeLineColor);
        nodeLinePaint.setStrokeWidth(nodeLineWidth);
        // Dashes of 6 pixels drawn and 4 skipped, used for the connectors between nodes and line
        // ends.
        nodeLinePaint.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setStyle(Paint.Style.STROKE);
        nodePaint.setColor(nodeLineColor);
        nodePaint.setStyle(Paint.Style.FILL);



        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        // drawLine strokes whatever the style is, and FILL makes drawPath fill the closed
        // arrowhead drawn with this same paint.
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineWidth);

        tranglePaint = new Paint();
        tranglePaint.setAntiAlias(true);
        tranglePaint.setColor(lineColor);     // note 线条的颜色
        tranglePaint.setStyle(Paint.Style.FILL);
        tranglePaint.setStrokeWidth(1);
    }
    
    /**
     * This view keeps no fill. This setter and setFillAlpha ignore their input, and the fill
     * getters return 0.
     */
    @Override
    public void setFillColor(int fillColor) {
    }

    @Override
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        // setColor replaces the paint's alpha, so lineAlpha is applied again afterwards.
        linePaint.setColor(this.lineColor);
        linePaint.setAlpha(lineAlpha);
    }

    @Override
    public void setFillAlpha(int fillAlpha) {

    }

    @Override
    public void setLineAlpha(int lineAlpha) {
        this.lineAlpha = lineAlpha;
        linePaint.setAlpha(lineAlpha);
    }

    @Override
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        linePaint.setStrokeWidth(this.lineWidth);
        // The arrowhead size follows the new width, using the same formula as the constructor.
        trangleLength = lineWidth * 1.414f + 6 * 2.121f;
    }

    @Override
    public int getFillColor() {
        return 0;
    }

    @Override
    public int getLineColor() {
        return lineColor;
    }

    @Override
    public int getFillAlpha() {
        return 0;
    }

    @Override
    public int getLineAlpha() {
        return lineAlpha;
    }

    @Override
    public float getLineSize() {
        return lineWidth;
    }

    @Override
    public int getModifyIndex() {
        return modifyIndex;
    }

    public void setShapeMode(Shape shapeMode) {
        this.shape = shapeMode;
    }

    public Shape getShapeMode() {
        return shape;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setModifyIndex(int modifyIndex) {
        this.modifyIndex = modifyIndex;
    }

    @Override
    public float getCurrentWidth() {
        // Either node can be the leftmost one, so the larger of the two spans is the width. With a
        // start node at 0..20 and an end node at 120..140, this gives max(140, -100) = 140.
        return Math.max(endTouchNode.right - startTouchNode.left, startTouchNode.right - endTouchNode.left);
    }

    @Override
    public float getCurrentHeight() {

        return Math.max(endTouchNode.bottom - startTouchNode.top, startTouchNode.bottom - endTouchNode.top);
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public void setInitPosition(float x, float y) {
        this.layoutX = x;
        this.layoutY = y;
    }

    @Override
    public void setDefaultDrawArea(float defaultWidth, float defaultHeight) {

    }

    public float getLayoutX() {
        return layoutX;
    }

    public float getLayoutY() {
        return layoutY;
    }


    /**
     * Places each touch node's centre half a TOUCHBOUND beyond its end of the line, then shifts
     * everything so the nodes start at local 0. The start and end points must differ, because a
     * zero distance makes the ratio non-finite. Example with TOUCHBOUND 20, start (0,0) and end
     * (100,0): ratio is 1.1, so the node centres are -10 and 110. layoutX is -20 and layoutY is
     * -10, which puts pointO at (20,10), pointX at (120,10), startTouchNode at 0..20 and
     * endTouchNode at 120..140. These are the same local values initLine and initTouchBound
     * produce.
     */
    public void setLinePosition(PointF startPoint, PointF endPoint) {
        // note:  pointO 和 pointX 顺序不一样，导致点的方向也不一样，和位置无关。
        float distance = calculateTowPointDistance(startPoint, endPoint);

        float ratio = (distance + 0.5f * TOUCHBOUND) / distance;

        // 偏移之后点 startPoint 中心点
        float moveStartPointCenterX = ratio * (startPoint.x - endPoint.x) + endPoint.x;
        float moveStartPointCenterY = ratio * (startPoint.y - endPoint.y) + endPoint.y;
        // 偏移之后点 endPoint 中心点
        float moveEndPointCenterX = ratio * (endPoint.x - startPoint.x) + startPoint.x;
        float moveEndPointCenterY = ratio * (endPoint.y - startPoint.y) + startPoint.y;

        // Whichever node lies further left or up sets the offset, so after subtracting it the
        // smaller node corner ends up at local 0.
        layoutX = min(moveStartPointCenterX, moveEndPointCenterX) - 0.5f * TOUCHBOUND;
        layoutY = min(moveStartPointCenterY, moveEndPointCenterY) - 0.5f * TOUCHBOUND;
        pointO.x = startPoint.x - layoutX;
        pointO.y = startPoint.y - layoutY;
        pointX.x = endPoint.x - layoutX;
        pointX.y = endPoint.y - layoutY;

        startTouchNode = new RectF(moveStartPointCenterX - layoutX - 0.5f * TOUCHBOUND, moveStartPointCenterY - layoutY - 0.5f * TOUCHBOUND,
                moveStartPointCenterX - layoutX + 0.5f * TOUCHBOUND, moveStartPointCenterY - layoutY + 0.5f * TOUCHBOUND);
        endTouchNode = new RectF(moveEndPointCenterX - layoutX - 0.5f * TOUCHBOUND, moveEndPointCenterY - layoutY - 0.5f * TOUCHBOUND,
                moveEndPointCenterX - layoutX + 0.5f * TOUCHBOUND, moveEndPointCenterY - layoutY + 0.5f * TOUCHBOUND);

    }

    public RectF getViewLayoutRectF() {

        return new RectF(left, top, right, bottom);
    }

    public PointF getStartPoint() {
        // A copy in view-local coordinates; add layoutX and layoutY to get the parent's
        // coordinates.
        PointF pointF = new PointF();
        pointF.x = pointO.x;
        pointF.y = pointO.y;
        return pointF;
    }

    public PointF getEndPoint() {
        PointF pointF = new PointF();
        pointF.x = pointX.x;
        pointF.y = pointX.y;
        return pointF;
    }

    private float min(float number_1, float number_2) {
        return number_1 < number_2 ? number_1 : number_2;
    }

    private float max(float number_1, float number_2) {
        return number_1 > number_2 ? number_1 : number_2;
    }

    private float calculateTowPointDistance(PointF pointF_1, PointF pointF_2) {
        double point_x_1 = pointF_1.x;
        double point_y_1 = pointF_1.y;
        double point_x_2 = pointF_2.x;
        double point_y_2 = pointF_2.y;
        // Euclidean distance, computed in double and then cast to float.
        return (float) Math.sqrt((point_x_1 - point_x_2) * (point_x_1 - point_x_2) + (point_y_1 - point_y_2) * (point_y_1 - point_y_2));
    }

    /**
     * annotation 触摸滑动代码
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses view-local getX and getY, but the drag deltas use raw screen
                // coordinates, so moving the view under the finger does not change the measured
                // delta.
                judgeNode(event.getX(), event.getY());
                if (touchMode != Touch.NULL) {
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                } else return false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode != Touch.NULL) {
                    translateX = event.getRawX() - oldX;
                    translateY = event.getRawY() - oldY;
                    // The reference point moves with each event, so every MOVE applies only the
                    // new movement.
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                    calculateAreaRect();
                    // The new geometry is placed on screen by the overridden layout, which runs
                    // after this request.
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:

                break;
        }
        return true;
    }

    private void judgeNode(float motionEvent_x, float motionEvent_y) {
        // The nodes are tested before the line, so a touch on a node resizes the line rather than
        // moving all of it.
        if (startTouchNode.contains(motionEvent_x, motionEvent_y)) {
            touchMode = Touch.STARTNODE;
        } else if (endTouchNode.contains(motionEvent_x, motionEvent_y)) {
            touchMode = Touch.ENDNODE;
        } else if (canMove(motionEvent_x, motionEvent_y)) {
            touchMode = Touch.LINE;
        } else touchMode = Touch.NULL;
    }

    private boolean canMove(float motionEvent_x, float motionEvent_y) {
        double point_x_1 = pointO.x;
        double point_y_1 = pointO.y;
        double point_x_2 = pointX.x;
        double point_y_2 = pointX.y;

        // Writes the line through pointO and pointX as Ax + By + C = 0. For pointO (20,10) and
        // pointX (120,10): A = 0, B = 100, C = -1000, so a touch at (60,25) is |2500 - 1000| / 100
        // = 15 away. If both ends are the same point, the result is NaN and the comparison below
        // is false.
        double A = point_y_1 - point_y_2;
        double B = point_x_2 - point_x_1;
        double C = point_x_2 * (point_y_2 - point_y_1) - point_y_2 * (point_x_2 - point_x_1);
        float point_toLine_Distance = (float) Math.abs((A * motionEvent_x + B * motionEvent_y + C) / Math.sqrt(A * A + B * B));
        if (point_toLine_Distance < move_PointToLineLength) return true;
        else return false;
    }

    /**
     * ============== 数据计算区域 ==================
     */
    
    private void calculateAreaRect() {
        // When touchMode is NULL, none of the branches runs and nothing moves.
        if(touchMode == Touch.STARTNODE) {
            // 起始节点被拖动
            calculateMoveStartNode();

        }else if(touchMode == Touch.ENDNODE) {
            // 尾部节点被拖动
            calculateMoveEndNode();

        }else if(touchMode == Touch.LINE) {
            // 线整体移动
            calculateMoveWholeView();
        }

    }

    private void calculateMoveWholeView() {
        // Moving the whole line changes only the offset, so local points and nodes stay as they
        // are.
        layoutX = layoutX + translateX;
        layoutY = layoutY + translateY;
    }

    /**
     * pointO stays fixed while pointX follows the dragged end node. The start node is rebuilt half
     * a TOUCHBOUND beyond pointO, pointing away from the end node, and everything is then shifted
     * back to local 0. With T = 20 and pointO at (20,10), dragging the end node centre from
     * (130,10) to (160,10) gives a radius of 140, a start centre of (10,10) and pointX at
     * (150,10). The smallest corner is already 0, so layoutX does not change.
     */
    private void calculateMoveEndNode() {
        // 先移动，移动之后再计算半径
        translateRect(endTouchNode, translateX, translateY);

        // 记录移动之后的 end_node
        double end_node_center_x = endTouchNode.left + 0.5f * TOUCHBOUND;
        double end_node_center_y = endTouchNode.top + 0.5f * TOUCHBOUND;

        // 点O 的坐标
        double point_O_x = pointO.x;
        double point_O_y = pointO.y;

        // 计算移动之后的新的半径大小
        float raduis = (float) (Math.sqrt((end_node_center_x - point_O_x) * (end_node_center_x - point_O_x) + (end_node_center_y - point_O_y) * (end_node_center_y - point_O_y)));

        // 新起始节点坐标，oldLeft + 0.5f * TOUCHBOUND 加上半个 touchRadio
        float temp_startNodeLeft = (float) ((raduis + 0.5f * TOUCHBOUND) / raduis * (point_O_x - end_node_center_x) + end_node_center_x);
        float temp_startNodeTop = (float) ((raduis + 0.5f * TOUCHBOUND) / raduis * (point_O_y - end_node_center_y) + end_node_center_y);

        startTouchNode.left = temp_startNodeLeft - 0.5f * TOUCHBOUND;
        startTouchNode.right = temp_startNodeLeft + 0.5f * TOUCHBOUND;
        startTouchNode.top = temp_startNodeTop - 0.5f * TOUCHBOUND;
        startTouchNode.bottom = temp_startNodeTop + 0.5f * TOUCHBOUND;


        // 计算 point X 的坐标
        float temp_point_X_x = (float) ((raduis - 0.5f * TOUCHBOUND) / raduis * (end_node_center_x - point_O_x) + point_O_x);
        float temp_point_X_y = (float) ((raduis - 0.5f * TOUCHBOUND) / raduis * (end_node_center_y - point_O_y) + point_O_y);

        pointX.x = temp_point_X_x;
        pointX.y = temp_point_X_y;

        // 重新计算并移动 TouchRect 和 pointO、pointX
        // 计算两个点的位置，移动到原点上去 0 坐标上
        float realMoveWidth = min(startTouchNode.left, endTouchNode.left);
        float realMoveHeight = min(startTouchNode.top, endTouchNode.top);

        translateRect(startTouchNode, -realMoveWidth, -realMoveHeight);
        translateRect(endTouchNode, -realMoveWidth, -realMoveHeight);

        translatePoint(pointO, -realMoveWidth, -realMoveHeight);
        translatePoint(pointX, -realMoveWidth, -realMoveHeight);

        layoutX += realMoveWidth;
        layoutY += realMoveHeight;

    }

    /**
     * Mirrors calculateMoveEndNode with the roles swapped: pointX stays fixed, pointO follows the
     * dragged start node, and the end node is rebuilt half a TOUCHBOUND beyond pointX.
     */
    private void calculateMoveStartNode() {
        // 先移动，移动之后再计算半径
        translateRect(startTouchNode, translateX, translateY);

        // 记录移动之后的 start_node
        double start_node_center_x = startTouchNode.left + 0.5f * TOUCHBOUND;
        double start_node_center_y = startTouchNode.top + 0.5f * TOUCHBOUND;
        double point_X_x = pointX.x;
        double point_X_y = pointX.y;
        // 计算移动之后的新的半径大小
        float raduis = (float) (Math.sqrt((start_node_center_x - point_X_x) * (start_node_center_x - point_X_x) + (start_node_center_y - point_X_y) * (start_node_center_y - point_X_y)));

        // 新尾部节点坐标，oldLeft + 0.5f * TOUCHBOUND 加上半个 touchRadio
        float temp_endNodeLeft = (float) ((raduis + 0.5f * TOUCHBOUND) / raduis * (point_X_x - start_node_center_x) + start_node_center_x);
        float temp_endNodeTop = (float) ((raduis + 0.5f * TOUCHBOUND) / raduis * (point_X_y - start_node_center_y) + start_node_center_y);

        endTouchNode.left = temp_endNodeLeft - 0.5f * TOUCHBOUND;
        endTouchNode.right = temp_endNodeLeft + 0.5f * TOUCHBOUND;
        endTouchNode.top = temp_endNodeTop - 0.5f * TOUCHBOUND;
        endTouchNode.bottom = temp_endNodeTop + 0.5f * TOUCHBOUND;


        // 计算 point O 的坐标
        float temp_point_O_x = (float) ((raduis - 0.5f * TOUCHBOUND) / raduis * (start_node_center_x - point_X_x) + point_X_x);
        float temp_point_O_y = (float) ((raduis - 0.5f * TOUCHBOUND) / raduis * (start_node_center_y - point_X_y) + point_X_y);

        pointO.x = temp_point_O_x;
        pointO.y = temp_point_O_y;

        // 重新计算并移动 TouchRect 和 pointO、pointX
        // 计算两个点的位置，移动到原点上去 0 坐标上
        float realMoveWidth = min(startTouchNode.left, endTouchNode.left);
        float realMoveHeight = min(startTouchNode.top, endTouchNode.top);

        translateRect(startTouchNode, -realMoveWidth, -realMoveHeight);
        translateRect(endTouchNode, -realMoveWidth, -realMoveHeight);

        translatePoint(pointO, -realMoveWidth, -realMoveHeight);
        translatePoint(pointX, -realMoveWidth, -realMoveHeight);

        layoutX += realMoveWidth;
        layoutY += realMoveHeight;
    }


    /**
     * 平移距形，带入需要平移距离坐标
     * @param rectF
     * @param x     左右平移量
     * @param y     上下平移量
     */
    private void translateRect(RectF rectF, float x, float y) {
        // A null rectangle is ignored rather than throwing.
        if(rectF == null) return;
        rectF.left += x;
        rectF.top += y;
        rectF.right += x;
        rectF.bottom += y;
    }

    /**
     * 移动点
     */
    private void translatePoint(PointF pointF, float x, float y) {
        if(pointF == null) return;
        pointF.x += x;
        pointF.y += y;
    }

    @Override
    public void layout(int l, int t, int r, int b) {

        // The l, t, r and b arguments are ignored. The bounds are the union of the two node
        // rectangles moved by the layout offset, and the int casts below truncate each edge.
        left = layoutX + min(startTouchNode.left, endTouchNode.left);
        right = layoutX + max(startTouchNode.right, endTouchNode.right);
        top = layoutY + min(startTouchNode.top, endTouchNode.top);
        bottom = layoutY + max(startTouchNode.bottom, endTouchNode.bottom);

        super.layout((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * ============== 绘制View 区域 ==================
     */
    @Override
    public void draw(Canvas canvas) {
        // The node dots and dashed connectors are drawn first, and the line or arrow is drawn over
        // them.
        super.draw(canvas);
        drawNodeAndStroke(canvas);
        if (shape == Shape.ARROW) {
            drawArrowLine(canvas);
            drawTrangle(canvas);
        }else drawLine(canvas);

    }

    private void drawArrowLine(Canvas canvas) {
        canvas.save();
        // Unit direction from pointO to pointX.
        float length = (float) Math.sqrt((pointX.x - pointO.x) * (pointX.x - pointO.x) + (pointX.y - pointO.y) * (pointX.y - pointO.y));
        float sin = (pointX.y - pointO.y) / length;
        float cos = (pointX.x - pointO.x) / length;

        // drawLine 的起点和方向的偏移量
        float translate_x = 0.5f * lineWidth * cos;
        float translate_y = 0.5f * lineWidth * sin;

        canvas.drawLine(pointO.x, pointO.y, pointX.x - translate_x, pointX.y - translate_y, linePaint);
        canvas.restore();
    }

    private void drawTrangle(Canvas canvas) {
        canvas.save();

        float point_o_x = pointO.x;
        float point_o_y = pointO.y;
        float point_x_x = pointX.x;
        float point_x_y = pointX.y;

        // atan only returns angles between -π/2 and π/2, so it loses the line's direction. The
        // sign flips below, chosen by whether pointX lies left of pointO, point the wings back
        // toward pointO; a vertical line's ±π/2 already points the right way.
        double angle = Math.atan((point_x_y - point_o_y) / (point_x_x - point_o_x));

        // The two arrowhead sides lie at 45 degrees either side of the line's angle.
        double a_angle = angle - Math.PI / 4;   // 倒三角坐边所在的直线
        double b_angle = angle + Math.PI / 4;   // 倒三角右边所在的直线


        // For pointO (20,10) and pointX (120,10), the angle is 0. Point a is (120 - 0.707L, 10 +
        // 0.707L) and point b is (120 - 0.707L, 10 - 0.707L), so the head opens back toward
        // pointO, where L is trangleLength.
        float point_a_x = (float) (point_x_x - (point_x_x >= point_o_x ? trangleLength * Math.cos(a_angle) : -trangleLength * Math.cos(a_angle)));
        float point_a_y = (float) (point_x_y - (point_x_x >= point_o_x ? trangleLength * Math.sin(a_angle) : -trangleLength * Math.sin(a_angle)));


        float point_b_x = (float) (point_x_x - (point_x_x >= point_o_x ? trangleLength * Math.cos(b_angle) : -trangleLength * Math.cos(b_angle)));
        float point_b_y = (float) (point_x_y - (point_x_x >= point_o_x ? trangleLength * Math.sin(b_angle) : -trangleLength * Math.sin(b_angle)));

        // 倒三角尖面所在的点
        float point_c_x = point_x_x;
        float point_c_y = point_x_y;

        Path path = new Path();
        path.moveTo(point_a_x, point_a_y);
        path.lineTo(point_b_x, point_b_y);
        path.lineTo(point_c_x, point_c_y);
        path.close();
        // The head takes the line's color and alpha, and linePaint's FILL style fills the closed
        // triangle.
        canvas.drawPath(path, linePaint);    // 注意trangle 和line 一样画笔， 而不是 tranglePaint


        canvas.restore();
    }

    private void drawLine(Canvas canvas) {
        canvas.save();
        canvas.drawLine(pointO.x, pointO.y, pointX.x, pointX.y, linePaint);
        canvas.restore();
    }

    private void drawNodeAndStroke(Canvas canvas) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.save();
        // A node's centre is its left and top edges plus half a TOUCHBOUND.
        float drawCircleX = startTouchNode.left + TOUCHBOUND * 0.5f;
        float drawCircleY = startTouchNode.top + TOUCHBOUND * 0.5f;
        canvas.drawCircle(drawCircleX, drawCircleY, NODE_RADIUS, nodePaint);
        drawCircleX = endTouchNode.left + TOUCHBOUND * 0.5f;
        drawCircleY = endTouchNode.top + TOUCHBOUND * 0.5f;
        canvas.drawCircle(drawCircleX, drawCircleY, NODE_RADIUS, nodePaint);


        // Each dashed connector runs from a node centre to the nearby line end, a length of half a
        // TOUCHBOUND along the line.
        canvas.drawLine(startTouchNode.left + TOUCHBOUND * 0.5f, startTouchNode.top + TOUCHBOUND * 0.5f, pointO.x, pointO.y, nodeLinePaint);
        canvas.drawLine(pointX.x, pointX.y, endTouchNode.left + TOUCHBOUND * 0.5f, endTouchNode.top + TOUCHBOUND * 0.5f, nodeLinePaint);
        canvas.restore();
    }


}
