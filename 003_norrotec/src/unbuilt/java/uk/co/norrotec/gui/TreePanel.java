package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * An expandable tree with associated panels.
 */
public class TreePanel {
   /** Main panel */
   private final JPanel mainPanel;

   /** The right portion of the panel (used by CardLayout) */
   private final JPanel rightPanel;

   /** Root node of tree */
   private final DefaultMutableTreeNode root;

   /** Last group added */
   private final DefaultMutableTreeNode lastGroup;

   /** The tree */
   private final JTree tree;

   /** The tree's model */
   private final DefaultTreeModel treeModel;

   /** Root of tree */
   private final Pane rootPane;

   /** Maps tags (labels) to panes */
   private final Map<String, Pane> panes;

   /** Listeners for selection changes */
   private final ValueEventSource listeners;

   /** Pane that is selected */
   private Pane selectedPane;

   /** Listens for changes to TreeCard status */
   private final ValueListener statusListener;

   /**
    * Creates the Panel.
    * 
    * @param helpAction
    *           the help action for the root pane
    * @param scrollable
    *           whether the TreePanel should be inside a scrollable Component
    */
   public TreePanel(Action helpAction, boolean scrollable) {
      // Data
      listeners = new ValueEventSource();
      // Panes are keyed by their card's tag, which must be unique. A second pane with the same tag
      // replaces the first in this map, and lookups by tag then find only the later pane.
      panes = new HashMap<>();

      // Create root node of tree, and containers
      mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      TextCard rootCard = new TextCard("", "", "Root pane");
      rootCard.setHelpAction(helpAction);
      // The Pane constructor registers itself in the panes map, so the map must be created before
      // the root pane.
      rootPane = new Pane(null, rootCard);
      // Starting with the root selected means getHelpAction, getDefaultButton and getSelectedTag
      // have a pane to work with before the user selects anything.
      selectedPane = rootPane;
      root = rootPane.node;
      treeModel = new DefaultTreeModel(root);

      // Create tree
      tree = new JTree(treeModel);
      // Single selection means the last selected path component is the only selected node, and
      // getMinSelectionRow is the selected row.
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      // JTree shows the tool tips set by its cell renderer only when it is registered with the
      // ToolTipManager.
      ToolTipManager.sharedInstance().registerComponent(tree);
      // Wraps the tree's current renderer, so the look and feel's rendering is kept and only tool
      // tips and background colours are added.
      tree.setCellRenderer(new Renderer(tree.getCellRenderer()));
      // Clicking the tree does not run the focused field's input verifier, so the user can change
      // pane even when a field fails verification.
      tree.setVerifyInputWhenFocusTarget(false);
      lastGroup = root;
      JScrollPane scroller;
      if (scrollable) {
         scroller = new JScrollPane(tree);
         mainPanel.add(scroller, BorderLayout.WEST);
      } else {
         tree.setBorder(BorderFactory.createEtchedBorder());
         mainPanel.add(tree, BorderLayout.WEST);
      }

      // Listens for changes to panes' status
      statusListener = new ValueListener() {
         @Override
         public void valueChanged(ValueEvent event) {
            // The event source must be a TreeCard whose tag is in the panes map. nodeChanged
            // repaints that row, so the renderer picks the colour for the card's new status.
            TreeCard source = (TreeCard) event.getSource();
            Pane pane = panes.get(source.getTag());
            treeModel.nodeChanged(pane.node);
         }
      };
      rightPanel = new JPanel();
      rightPanel.setLayout(new CardLayout());
      mainPanel.add(rightPanel, BorderLayout.CENTER);

      // Respond to tree selection.
      tree.addTreeSelectionListener(new TreeSelectionListener() {
         @Override
         public void valueChanged(TreeSelectionEvent e) {
            // The node is null when the selection is cleared. The previous pane then stays
            // selected and nothing is fired.
            DefaultMutableTreeNode node =
                  (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (node == null) {
               return;
            }

            // Display selected pane
            selectedPane = (Pane) node.getUserObject();
            ((CardLayout) rightPanel.getLayout()).show(rightPanel, selectedPane.getTag());
            // This runs every time the pane is selected, so the card's initialize may run many
            // times.
            selectedPane.initialize();
            // The event source is the TreePanel.
            listeners.fireValueChanged(TreePanel.this);
         }
      });
   }

   /**
    * Returns the main Component to display.
    * 
    * @return the component
    */
   public JPanel getPanel() {
      return mainPanel;
   }

   /**
    * Returns the help Action for the selected Pane, or null.
    * 
    * @return the help action or null
    */
   public Action getHelpAction() {
      // Walks up through the parents, so a pane without its own help action uses the nearest
      // ancestor's. The root's action is the last one tried.
      Pane pane = selectedPane;
      while (pane != null) {
         Action action = pane.getHelpAction();
         if (action != null) {
            return action;
         }
         pane = pane.parent;
      }
      return null;
   }

   /**
    * Returns the default Button to place on the right hand side for the selected
    * Pane. Can be null.
    * 
    * @return the default Button
    */
   public JButton getDefaultButton() {
      return selectedPane.getDefaultButton();
   }

   /**
    * Sets the number of rows to display in the tree with no scrolling.
    * 
    * @param rowCount
    *           the number of rows to display; use 0 for all rows shown
    */
   public void setVisibleRowCount(int rowCount) {
      if (rowCount == 0) {
         // The panes map includes the root pane. With the root and 4 added panes, the map holds 5
         // entries and 6 rows are requested.
         rowCount = panes.size() + 1;
      }
      tree.setVisibleRowCount(rowCount);
   }

   /**
    * Sets whether the root is displayed or not.
    * 
    * @param visible
    *           whether the root is displayed
    */
   public void setRootVisible(boolean visible) {
      tree.setRootVisible(visible);
   }

   /**
    * Sets whether handles are displayed next to the 'root' entry, which is the
    * top-level entry that is not displayed if the root is hidden.
    * 
    * @param show
    *           whether handles are displayed next to root
    */
   public void setShowsRootHandles(boolean show) {
      tree.setShowsRootHandles(show);
   }

   /**
    * Represents a Pane.
    */
   public class Pane {
      /** Node for this Pane in the tree */
      private DefaultMutableTreeNode node;

      /** This Pane's parent */
      private Pane parent;

      /** Component that will be added to the container */
      private JComponent component;

      /** TreeCard */
      private TreeCard card;

      /**
       * Creates the Pane.
       * 
       * @param parent
       *           the parent Pane
       * @param card
       *           the TreeCard that is used to populate the Pane
       */
      private Pane(Pane parent, TreeCard card) {
         this.parent = parent;
         this.card = card;
         component = card.getPanel();
         component.setBorder(BorderFactory.createRaisedBevelBorder());
         // Registration happens here, so every pane, the root included, can be found by its tag.
         panes.put(card.getTag(), this);
         // The node's user object is this Pane, which the selection listener and the renderer cast
         // back. The tree label comes from toString.
         node = new DefaultMutableTreeNode(this);
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         return card.getName();
      }

      /**
       * Returns the tag (key) for this pane.
       * 
       * @return the tag
       */
      private String getTag() {
         return card.getTag();
      }

      /**
       * Returns the Component associated with this pane.
       * 
       * @return the Component
       */
      private JComponent getComponent() {
         return component;
      }

      /**
       * Returns the tool tip text for this pane.
       * 
       * @return the tool tip text
       */
      private String getToolTipText() {
         return card.getToolTipText();
      }

      /**
       * Returns the help Action for this Pane, or null if there is none.
       * 
       * @return the help Action
       */
      private Action getHelpAction() {
         return card.getHelpAction();
      }

      /**
       * Returns the default Button to place on the right hand side. Can be null.
       * 
       * @return the default Button
       */
      private JButton getDefaultButton() {
         return card.getDefaultButton();
      }

      /**
       * Adds a pane to this one.
       * 
       * @param card
       *           the TreeCard that is used to populate the Pane
       * @return the new pane
       */
      public Pane addPane(TreeCard card) {
         Pane pane = new Pane(this, card);
         node.add(pane.node);
         // The component is added to the card layout under its tag, so show(tag) can display it.
         // The root's component is never added this way.
         rightPanel.add(pane.getComponent(), card.getTag());
         // Tells the tree that everything below the root changed, so the new node is displayed.
         treeModel.nodeStructureChanged(root);
         // The pane is already in the panes map at this point, so the status listener can look it
         // up when the card reports a change.
         card.addStatusListener(statusListener);
         return pane;
      }

      /**
       * Make this Pane or Group the current selection.
       */
      public void setSelected() {
         // Setting the selection runs the tree selection listener, which shows the card and
         // notifies listeners.
         TreePath path = new TreePath(node.getPath());
         tree.setSelectionPath(path);
      }

      /**
       * Makes the pane ready to use. This encompasses any final preparation when
       * it is selected. This can be called more than once on a particular pane, so
       * should not do anything heavy-weight.
       */
      private void initialize() {
         card.initialize();
      }


   } // end of class Pane

   /**
    * Selects a card.
    * 
    * @param tag
    *           the tag (key) of the card to select
    */
   public void setSelected(String tag) {
      Pane pane = panes.get(tag);
      // An unknown tag is ignored.
      if (pane != null) {
         pane.setSelected();
      }
   }

   /**
    * Selects a row in the tree.
    * 
    * @param row
    *           the row to select
    */
   public void setSelected(int row) {
      tree.setSelectionRow(row);
   }

   /**
    * Returns the tag (key) for the currently selected card.
    * 
    * @return the tag of the selected card
    */
   public String getSelectedTag() {
      return selectedPane.getTag();
   }

   /**
    * Returns the index for the currently selected row in the tree.
    * 
    * @return the index of the selected row
    */
   public int getSelectedRow() {
      // JTree returns -1 when nothing is selected.
      return tree.getMinSelectionRow();
   }

   /**
    * Highlights panes with errors or unapplied changes. This class is separate
    * from Pane as it is a renderer rather than content. This also allows the
    * selected pane to keep its usual highlighting.
    */
   private class Renderer implements TreeCellRenderer {
      /** Renderer that does the actual rendering */
      private TreeCellRenderer renderer;

      /**
       * Creates the Renderer.
       * 
       * @param renderer
       *           the renderer that does the actual rendering
       */
      Renderer(TreeCellRenderer renderer) {
         this.renderer = renderer;
      }

      /*
       * (non-Javadoc)
       * 
       * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.
       * swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
       */
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
         // The wrapped renderer produces the normal look first; only the tool tip and background
         // are changed afterwards.
         JComponent component =
               (JComponent) renderer.getTreeCellRendererComponent(tree, value, selected, expanded,
                     leaf, row, hasFocus);
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
         Object rowValue = node.getUserObject();
         Pane pane = (Pane) rowValue;

         // Update the display. The setBackgroundNonSelectionColor() method isn't
         // defined in JComponent, so need to check that it is defined.
         component.setToolTipText(pane.getToolTipText());
         if (component instanceof DefaultTreeCellRenderer) {
            DefaultTreeCellRenderer defaultCellRenderer = (DefaultTreeCellRenderer) component;
            // An error takes precedence over unapplied changes. Only the non-selected background
            // is set, so the selected row keeps its usual highlight.
            Color backgroundNonSelectionColour =
                  pane.card.hasError() ? Gui.COLOUR_BACKGROUND_ERROR
                        : pane.card.hasUnappliedChanges() ? Gui.COLOUR_BACKGROUND_UNAPPLIED
                              : Gui.COLOUR_BACKGROUND_NORMAL;
            defaultCellRenderer.setBackgroundNonSelectionColor(backgroundNonSelectionColour);
         }
         return component;
      }

   } // end of class Renderer

   /**
    * Shows debug information about the size of the panels.
    */
   public void printSizes() {
      int widestMin = 0;
      int tallestMin = 0;
      int widestPref = 0;
      int tallestPref = 0;
      String widestMinName = "";
      String tallestMinName = "";
      String widestPrefName = "";
      String tallestPrefName = "";
      System.out.println();
      System.out.println("TreePanel.rightPanel width " + rightPanel.getWidth() + " height "
            + rightPanel.getHeight() + ":");
      // Covers every registered pane, including the root. Map iteration order is unspecified. With
      // equal sizes the first pane seen is reported, and a maximum of 0 leaves the name empty.
      for (String tag : panes.keySet()) {
         Pane pane = panes.get(tag);
         JComponent panel = pane.getComponent();
         int minWidth = (int) panel.getMinimumSize().getWidth();
         int minHeight = (int) panel.getMinimumSize().getHeight();
         int prefWidth = (int) panel.getPreferredSize().getWidth();
         int prefHeight = (int) panel.getPreferredSize().getHeight();
         System.out.println(pane.toString() + " " + minWidth + " " + minHeight + ", " + prefWidth
               + " " + prefHeight);
         if (minWidth > widestMin) {
            widestMin = minWidth;
            widestMinName = pane.toString();
         }
         if (minHeight > tallestMin) {
            tallestMin = minHeight;
            tallestMinName = pane.toString();
         }
         if (prefWidth > widestPref) {
            widestPref = prefWidth;
            widestPrefName = pane.toString();
         }
         if (prefHeight > tallestPref) {
            tallestPref = prefHeight;
            tallestPrefName = pane.toString();
         }
      }
      System.out.println("Widest min: " + widestMinName + " " + widestMin);
      System.out.println("Tallest min: " + tallestMinName + " " + tallestMin);
      System.out.println("Widest pref: " + widestPrefName + " " + widestPref);
      System.out.println("Tallest pref: " + tallestPrefName + " " + tallestPref);
   }


   /**
    * Adds a pane to the root of this TreePanel.
    * 
    * @param card
    *           the TreeCard that is used to populate the Pane
    * @return the added pane
    */
   public Pane addPane(TreeCard card) {
      return rootPane.addPane(card);
   }

   /**
    * Expands all children of all Panes.
    */
   public void expandAll() {
      // getRowCount grows as rows are expanded, so the loop reaches newly shown children and the
      // whole tree ends up expanded.
      for (int i = 0; i < tree.getRowCount(); i++) {
         tree.expandRow(i);
      }
   }

   /**
    * Adds a listener for changes of the selected pane.
    * 
    * @param listener
    *           the new listener
    */
   public void addValueListener(ValueListener listener) {
      listeners.addListener(listener);
   }

   /**
    * Removes a listener for changes of the selected pane.
    * 
    * @param listener
    *           the listener to remove
    */
   public void removeValueListener(ValueListener listener) {
      listeners.removeListener(listener);
   }

} // end of class TreePanel
