/*
 * Draws a nonogram grid with its row clues to the left and column clues above, and turns touch,
 * keyboard and accessibility actions into Listener.tap calls. It never changes marks itself: it
 * only reads the shared marks array (0 unmarked, 1 filled, 2 crossed) when drawing and describing
 * cells. The owner must update that array and call setMarks so the grid redraws and spoken cell
 * states are rebuilt. One linear cell index, row*size+col, is shared by touch, keys, accessibility
 * and the focus ring.
 */
package com.dalsaro.oem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;

public final class PuzzleBoard extends View {
    /**
     * longPress is true for an accessibility long click and for the space key, and false for touch
     * taps and Enter.
     */
    public interface Listener { void tap(int row, int col, boolean longPress); }
    private final PuzzleEngine.Puzzle puzzle; private int[][] marks; private final Listener listener;
    private final int cell, left, top; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * focused starts at 0, the top-left cell, and is moved by taps, arrow keys and accessibility
     * actions.
     */
    private final ExploreByTouchHelper accessibility; private float downX, downY; private int focused;
    public PuzzleBoard(Context c, PuzzleEngine.Puzzle p, int[][] marks, Listener l) {
        // A 10-wide puzzle gets wider left and top margins than a 5-wide one, leaving room for
        // longer clue lists; the cell size is the same for both.
        super(c); puzzle = p; this.marks = marks; listener = l; cell = Ui.dp(c, 36); left = Ui.dp(c, p.size == 10 ? 72 : 44); top = Ui.dp(c, p.size == 10 ? 80 : 50);
        setFocusable(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); setContentDescription("Nonogram grid. Each square includes its row and column clues. Activate to use the selected marking mode; long press to cross. Keyboard: arrows choose a square, Enter fills, space crosses.");
        accessibility = new ExploreByTouchHelper(this) {
            // cellAt returns ExploreByTouchHelper.INVALID_ID outside the grid, so hovering over the
            // clue area selects no cell.
            @Override protected int getVirtualViewAt(float x, float y) { return cellAt(x, y); }
            // Ids run row by row; with size 5, id 7 is row 1, column 2 (zero-based).
            @Override protected void getVisibleVirtualViews(List<Integer> ids) { for (int i=0;i<p.size*p.size;i++) ids.add(i); }
            @Override protected void onPopulateNodeForVirtualView(int id, AccessibilityNodeInfoCompat n) {
                int r=id/p.size,c2=id%p.size; n.setText(cellDescription(r,c2)); n.setClassName("android.widget.Button"); n.setClickable(true); n.setLongClickable(true); n.setBoundsInParent(cellBounds(id));
                n.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK); n.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK);
            }
            // Only click and long click are handled, and a long click is passed on as longPress;
            // the clicked event is sent after the listener so services can read the updated state.
            @Override protected boolean onPerformActionForVirtualView(int id,int action,Bundle args) { if(action!=AccessibilityNodeInfoCompat.ACTION_CLICK&&action!=AccessibilityNodeInfoCompat.ACTION_LONG_CLICK) return false; focused=id; listener.tap(id/p.size, id%p.size, action==AccessibilityNodeInfoCompat.ACTION_LONG_CLICK); invalidateVirtualView(id); sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_CLICKED); return true; }
        };
        ViewCompat.setAccessibilityDelegate(this, accessibility);
    }
    public int desiredHeight(){ return top + puzzle.size*cell + Ui.dp(getContext(),8); } public int desiredWidth(){ return left + puzzle.size*cell + Ui.dp(getContext(),8); }
    /**
     * resolveSize lets a parent's exact or at-most constraint override the natural size of margin
     * plus grid plus padding.
     */
    @Override protected void onMeasure(int width, int height){ setMeasuredDimension(resolveSize(desiredWidth(), width), resolveSize(desiredHeight(), height)); }
    public void refreshAccessibility(){ accessibility.invalidateRoot(); }
    /**
     * The array reference is replaced rather than copied, and both the drawing and the virtual
     * accessibility nodes are refreshed so what is shown and what is spoken stay in step.
     */
    public void setMarks(int[][] value){ marks=value; invalidate(); accessibility.invalidateRoot(); }
    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas); canvas.drawColor(Color.WHITE); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(Ui.dp(getContext(),12));
        paint.setColor(Ui.INK); paint.setTextAlign(Paint.Align.RIGHT);
        // Row clues are right-aligned 6 pixels left of the grid, with the baseline at 63% of the
        // cell height so the text sits roughly centred in the row.
        for(int r=0;r<puzzle.size;r++){ StringBuilder sb=new StringBuilder(); for(int n:puzzle.rowClues[r]) sb.append(n).append(' '); canvas.drawText(sb.toString(), left-6, top+r*cell+cell*.63f, paint); }
        paint.setTextAlign(Paint.Align.CENTER);
        // Column clues stack upward with the last one nearest the grid; for clue [2,1], the 1 is
        // drawn at top-8 and the 2 one 14-unit step higher.
        for(int c=0;c<puzzle.size;c++){ int[] a=puzzle.colClues[c]; for(int i=0;i<a.length;i++) canvas.drawText(""+a[i], left+c*cell+cell/2f, top-(a.length-i-1)*Ui.dp(getContext(),14)-8, paint); }
        for(int r=0;r<puzzle.size;r++) for(int c=0;c<puzzle.size;c++){
            // Unfilled cells alternate two shades by 5x5 block, so a 5-wide grid is one shade and
            // a 10-wide grid shows four blocks; the 1-pixel inset leaves white lines between
            // cells.
            float x=left+c*cell,y=top+r*cell; paint.setColor(marks[r][c]==1?Ui.TEAL:(((r/5+c/5)%2==0)?0xFFF2F6F3:0xFFE9F0EC)); canvas.drawRect(x+1,y+1,x+cell-1,y+cell-1,paint);
            // A crossed cell gets an X spanning the middle 30% of the cell.
            if(marks[r][c]==2){ paint.setColor(0xFF81938D); paint.setStrokeWidth(2); canvas.drawLine(x+cell*.35f,y+cell*.35f,x+cell*.65f,y+cell*.65f,paint); canvas.drawLine(x+cell*.35f,y+cell*.65f,x+cell*.65f,y+cell*.35f,paint); }
        }
        // The paint is switched to STROKE for the outline and focus ring.
        paint.setStyle(Paint.Style.STROKE); paint.setColor(Ui.INK); paint.setStrokeWidth(2); canvas.drawRect(left,top,left+cell*puzzle.size,top+cell*puzzle.size,paint);
        // The ring appears only while the view has focus, and the style is set back to FILL
        // because the next onDraw fills cells with this same paint.
        if(hasFocus()){ int r=focused/puzzle.size,c=focused%puzzle.size; paint.setColor(0xFFB5661F);paint.setStrokeWidth(3);canvas.drawRect(left+c*cell+2,top+r*cell+2,left+(c+1)*cell-2,top+(r+1)*cell-2,paint);} paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Returning true on ACTION_DOWN is needed to receive ACTION_UP. A tap counts only if the
     * finger moved no more than 10 scaled units on each axis. The x>=left and y>=top checks are
     * needed because the int cast truncates toward zero, so a point just left of the grid would
     * otherwise map to column 0.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ if(e.getActionMasked()==MotionEvent.ACTION_DOWN){downX=e.getX();downY=e.getY();return true;} if(e.getActionMasked()==MotionEvent.ACTION_UP && Math.abs(e.getX()-downX)<=Ui.dp(getContext(),10) && Math.abs(e.getY()-downY)<=Ui.dp(getContext(),10)){ int c=(int)((e.getX()-left)/cell),r=(int)((e.getY()-top)/cell); if(e.getX()>=left && e.getY()>=top && r<puzzle.size&&c<puzzle.size){focused=r*puzzle.size+c;listener.tap(r,c,false);performClick();} } return true; }
    @Override public boolean performClick(){ super.performClick(); return true; }
    /**
     * Left and right change the linear index, so they wrap across row ends: with size 5, left from
     * index 5 goes to index 4, the last cell of the row above. Every move is clamped to 0..n*n-1.
     * Enter or centre fills and space crosses, while other keys go to super. The focused cell is
     * then scrolled into view and its 1-based position is announced.
     */
    @Override public boolean onKeyDown(int key,KeyEvent event){ int n=puzzle.size; switch(key){case KeyEvent.KEYCODE_DPAD_LEFT:focused=Math.max(0,focused-1);break;case KeyEvent.KEYCODE_DPAD_RIGHT:focused=Math.min(n*n-1,focused+1);break;case KeyEvent.KEYCODE_DPAD_UP:focused=Math.max(0,focused-n);break;case KeyEvent.KEYCODE_DPAD_DOWN:focused=Math.min(n*n-1,focused+n);break;case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_DPAD_CENTER:case KeyEvent.KEYCODE_SPACE:listener.tap(focused/n,focused%n,key==KeyEvent.KEYCODE_SPACE);break;default:return super.onKeyDown(key,event);} requestRectangleOnScreen(cellBounds(focused),true); announceForAccessibility("Row "+(focused/n+1)+", column "+(focused%n+1)); invalidate(); return true; }
    /**
     * cellAt uses the same mapping as onTouchEvent, and cellBounds gives view coordinates used for
     * accessibility bounds and scrolling. cellDescription reads the live marks, so nodes go stale
     * until they are invalidated. Hover events go to the helper first so explore-by-touch can find
     * cells.
     */
    private int cellAt(float x,float y){if(x<left||y<top)return ExploreByTouchHelper.INVALID_ID;int c=(int)((x-left)/cell),r=(int)((y-top)/cell);return r<puzzle.size&&c<puzzle.size?r*puzzle.size+c:ExploreByTouchHelper.INVALID_ID;} private Rect cellBounds(int id){int r=id/puzzle.size,c=id%puzzle.size;return new Rect(left+c*cell,top+r*cell,left+(c+1)*cell,top+(r+1)*cell);} private String clues(int[] c){StringBuilder s=new StringBuilder();for(int n:c){if(s.length()>0)s.append(", ");s.append(n);}return s.toString();} private String cellDescription(int r,int c){StringBuilder s=new StringBuilder("Row ").append(r+1).append(", column ").append(c+1).append(", ");int m=marks[r][c];s.append(m==1?"filled":m==2?"crossed":"unmarked").append(". Row clues: ").append(clues(puzzle.rowClues[r])).append(". Column clues: ").append(clues(puzzle.colClues[c])).append(".");return s.toString();} @Override public boolean dispatchHoverEvent(MotionEvent ev){return accessibility.dispatchHoverEvent(ev)||super.dispatchHoverEvent(ev);} }
