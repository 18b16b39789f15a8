/*
 * Supplies the shared behaviour of annotation widgets on a PageScene: a name, an editable flag
 * that reader mode overrides, and quick-property descriptors turned into a dialog. A moving flag
 * decides whether the scene is handed this widget or null for that dialog. Each instance installs
 * one inner mouse action. With the reader tool in reader mode, that action marks the clicked
 * widget's node and paints a blue outline on the glass pane, and a double click tries to switch to
 * the select tool. On mouse moves it hides the dialog during a move, auto-selects the node when
 * nothing is selected, and reshows the dialog for a selected widget.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.IPageSceneGlassPanePaintStrategy;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.properties.QuickPropertiesDialog;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Reader;
import com.galdalix.deskpdf.edit.tools_Select;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;
import com.galdalix.deskpdf.util.GlobalInstanceCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.windows.WindowManager;

/**
 * BaseWidget is an abstract class which serves as a base for all types of annotation widgets
 * for example the base class abstracts out methods that relate to selecting a widget, resizing,
 * moving etc
 */
public abstract class BaseWidget extends Widget implements AnnotationInterface {

    
    private static GlobalInstanceCounter<BaseWidget> INSTANCES = new GlobalInstanceCounter<BaseWidget>();
    
    private String name;
    private List<QuickPropertyDescriptor> descriptors = new ArrayList<QuickPropertyDescriptor>();
    private Border border;
    private boolean moving;
    private boolean editable;
    
    /**
     * The action is also registered as a dependency, but its revalidateDependency does nothing, so
     * only its mouse handling has any effect.
     */
    public BaseWidget(String name, Scene scene) {
        super(scene);
        this.name = name;
        this.border = getBorder();
        
        MyWidgetAction action = new MyWidgetAction();
        
        getActions().addAction(action);
        addDependency(action);
    }
    
    public final String getName() {
        return name;
    }
    
    public IBaseWidgetState getPersistence() {
        return null;
    }
    
    public void setPersistence(IBaseWidgetState state) {
        // Does nothing
    }

    public JTextArea getTextArea() {
        return null;
    }
    
    public final PageScene getPageScene() {
        return (PageScene) getScene();
    }
    
    public abstract Class getLayerWidgetClass();

    public abstract boolean isSelected();
    
    
    /**
     * Routes BaseWidget instances to the private overload, which ignores the change in reader
     * mode; any other widget gets the border directly.
     */
    public static void setWidgetBorder(Widget widget, Border border) {
        if( widget instanceof BaseWidget )
            ((BaseWidget)widget).setWidgetBorder(border);
        else
            widget.setBorder(border);
    }

    public boolean isEditable() {
        // Reader mode wins over the flag: after setEditable(true) this still returns false while
        // reader mode is on.
        return editable && !ModuleLifecycle.isInReaderMode();
    }
    
    public final void setEditable(boolean b) {
        this.editable = b;
    }
    
    /**
     * Setting moving before showing makes showQuickPropertiesDialog pass null to the scene for the
     * whole move; onMovementFinished clears it and passes this widget again.
     */
    public void onMovementStarted() {          
        moving = true;
        showQuickPropertiesDialog();
    }

    public void onMovementFinished() {            
        moving = false;
        showQuickPropertiesDialog();
    }
    
    public void onDoubleClick() {
        // Does nothing
    }
    
    /**
     * Returns null when no descriptors were added, so callers must check. Otherwise the dialog is
     * parented to the main window, which this cast requires to be a JFrame, and the scene is told
     * about the widget and dialog pair.
     */
    public final QuickPropertiesDialog createQuickPropertiesDialog() {
        if( descriptors.isEmpty() )
            return null;
        
        JFrame frame = (JFrame) WindowManager.getDefault().getMainWindow();
        QuickPropertiesDialog d = new QuickPropertiesDialog(frame, this, descriptors);
        getPageScene().update(this, d);
        
        return d;
    }
    
    public final IUndoRedoManagerManager getUndoManager() {
        return getPageScene().getUndoManager();
    }

    /**
     * Hands out the live list, so descriptors that subclasses add here are what
     * createQuickPropertiesDialog later checks and passes on.
     */
    protected final List<QuickPropertyDescriptor> getQuickPropertyDescriptors() {
        return descriptors;
    }

    private void setWidgetBorder(Border border) {
        if( !ModuleLifecycle.isInReaderMode() )
            setBorder(border);
    }

    private void showQuickPropertiesDialog() {
        if( isSelected() )
            getPageScene().showQuickPropertiesFor( (moving) ? null : this);
    }


    /**
     * Non-BaseWidget widgets are ignored. For a BaseWidget the scene stores its node as the
     * selected reader node, which the new glass pane strategy reads back on each paint.
     */
    private void installActiveWidgetBorderGlassPane(Widget widget) {
        if( widget instanceof BaseWidget == false )
            return;

        BaseWidget bw = (BaseWidget) widget;
        PageScene scene = (PageScene) widget.getScene();

        scene.setSelectedReaderNode(bw.getNode());
        scene.setGlassPanePaintStrategy( new ActiveWidgetBorderGlassPane(scene) );
    }

    private void switchToEditorMode() {
        if( ModuleLifecycle.getCurrentMode() != ModuleLifecycle.Mode.Reader )
            DocToolGroup.getDefault().setActiveTool(tools_Select.getInstance());
    }

    private class ActiveWidgetBorderGlassPane implements IPageSceneGlassPanePaintStrategy {

        private PageScene scene;

        @Override
        public void paintComponent(java.awt.Graphics2D g2d) {
            // The strategy holds no widget reference and looks the widget up from the node on
            // every paint. It draws nothing when no node is selected or the node maps to no
            // BaseWidget.
            Node node = scene.getSelectedReaderNode();
            
            if( node == null )
                return;

            g2d.setColor(java.awt.Color.BLUE);
            Widget w = scene.findWidget(node);

            if( w != null && w instanceof BaseWidget ) {
                java.awt.Rectangle bounds = w.getBounds();
                // Width and height shrink by 16 while the origin stays, so a 100 by 50 widget at
                // (10, 10) is outlined as 84 by 34 at (10, 10) before conversion.
                bounds.width -= 16;
                bounds.height -= 16;

                // Chains local to scene, scene to view, view to screen and screen to glass pane
                // coordinates, so the outline lands over the widget wherever the glass pane sits.
                bounds = w.convertLocalToScene(bounds);
                bounds = w.getScene().convertSceneToView(bounds);
                bounds = AnnotationGeometry.convertRectangleToScreen(bounds, w.getScene().getView());
                bounds = AnnotationGeometry.convertRectangleFromScreen(bounds, PageScene.getGlassPane());

                g2d.draw(bounds);
            }
        }
        
        ActiveWidgetBorderGlassPane(PageScene scene) {
            this.scene = scene;
        }
    }
    
    private class MyWidgetAction extends WidgetAction.Adapter implements Widget.Dependency {

        @Override
        public final void revalidateDependency() {
            // Does nothing
        }

        @Override
        public final State mouseClicked(Widget widget, WidgetMouseEvent event) {
            // Every click pulls keyboard focus to the scene view, whatever the mode or tool.
            widget.getScene().getView().requestFocus();

            if( ModuleLifecycle.isInReaderMode() && ModuleLifecycle.getCurrentMode() != ModuleLifecycle.Mode.Reader ) {                
                if( DocToolGroup.getActiveTool() == tools_Reader.getInstance() ) {
                    // Only the first button counts. One click marks this widget's node for the
                    // glass pane outline, two clicks try to switch to the select tool, and higher
                    // counts do nothing.
                    if( event.getButton() == 1 ) {
                        int clickCount = event.getClickCount();
                        if( clickCount == 1 )
                            installActiveWidgetBorderGlassPane(widget);
                        else if( clickCount == 2 )
                            switchToEditorMode();
                    }
                    
                    // Every path returns REJECTED, so the event still passes on to the other
                    // actions in the chain.
                    return State.REJECTED;
                }

                return State.REJECTED;
            }

            return State.REJECTED;
        }

        @Override
        public final State mouseMoved(Widget widget, WidgetMouseEvent event) {
            // During a move the dialog stays hidden and no auto-selection happens.
            if( moving ) {
                getPageScene().hideQuickProperties();
                return State.REJECTED;
            }

            // Hovering selects this widget's node only when the scene has no selection and the
            // select tool is active.
            if( getPageScene().getSelectedObjects().isEmpty() && DocToolGroup.getActiveTool() == tools_Select.getInstance() && widget == BaseWidget.this )
                getPageScene().select( Collections.singleton(((BaseWidget)widget).getNode()) );

            return showIfSelected(widget, true);
        }

        private State showIfSelected(Widget widget, boolean show) {
            if( widget == BaseWidget.this ) {
                boolean pageSceneFound = false;
                Widget current = widget;

                // Climbs parents until a PageScene is found; a widget attached to no scene ends
                // with current null and shows nothing.
                while( !pageSceneFound && current != null ) {
                    pageSceneFound = current instanceof PageScene;

                    if( !pageSceneFound )
                        current = current.getParentWidget();
                }

                if( pageSceneFound && isSelected() ) {
                    if( show )
                        showQuickPropertiesDialog();
                    else
                        getPageScene().hideQuickProperties();
                }
            }

            // The single return is REJECTED, so hovering never consumes the event.
            return State.REJECTED;
        }
    }        
}
