package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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

/* Contains a left panel with a tree of panes and a right panel with a card
   layout panel in it
   Each Pane in the tree holds a TreeCard, shown on the right when selected
   Status changes from a card update its node in the tree
*/

public class TreePanel {
  private final JPanel mainPanel;
  private final JPanel rightPanel;
  private final DefaultMutableTreeNode root;
  private final DefaultMutableTreeNode lastGroup;
  private final JTree tree;
  private final DefaultTreeModel treeModel;
  private final Pane rootPane;
  /**
   * Every pane, the root included, keyed by its card tag; the Pane constructor fills it, and a
   * second card with the same tag replaces the first entry.
   */
  private final Map<String, Pane> panes = new HashMap<String, Pane>();


  /** listeners informed when the selected pane changes */
  private final ValueEventSource listeners = new ValueEventSource();

  /**
   * Starts as the root pane, so the getters that use it never see null before the first selection.
   */
  private Pane selectedPane;

  private final ValueListener statusListener;


  public TreePanel(Action helpAction, boolean isTreeScrollable) {
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());

    TextCard rootCard = new TextCard("", "", helpAction, "Root pane");
    rootPane = new Pane(null, rootCard);
    selectedPane = rootPane;

    root = rootPane.node;
    treeModel = new DefaultTreeModel(root);

    /* create tree to display nodes */
    tree = new JTree(treeModel);
    // Single selection lets getLastSelectedPathComponent name the one pane whose card is shown.
    tree.getSelectionModel().setSelectionMode(
	TreeSelectionModel.SINGLE_TREE_SELECTION);

    /* register tree for tool tips and use renderer that sets them */
    ToolTipManager.sharedInstance().registerComponent(tree);
    // Wraps the tree's own renderer so nodes keep their normal look while gaining tool tips and
    // status colours.
    tree.setCellRenderer(new Renderer(tree.getCellRenderer()));

    /* do not verify the current field when the tree takes focus */
    tree.setVerifyInputWhenFocusTarget(false);

    /* add as panel on left hand side, either scrollable with scroll bars 
       or with simple border visible */
    lastGroup = root;
    if (isTreeScrollable) {
      JScrollPane scrollPane = new JScrollPane(tree);
      mainPanel.add(scrollPane, BorderLayout.WEST);
    } else {
      tree.setBorder(BorderFactory.createEtchedBorder());
      mainPanel.add(tree, BorderLayout.WEST);
    }

    // The event source must be a card added through addPane; any other source finds no pane and
    // fails. nodeChanged makes the renderer repaint the node with its new status colour.
    statusListener = new ValueListener() {
      public void valueChanged(ValueEvent event) {
	TreeCard card = (TreeCard)event.getSource();
	Pane pane = panes.get(card.getTag());
	treeModel.nodeChanged(pane.node);
      }
    };

    /* add card layout panel on the right to display selected tree node */
    rightPanel = new JPanel();
    rightPanel.setLayout(new CardLayout());
    mainPanel.add(rightPanel, BorderLayout.CENTER);

    /* display the selected card on the right and inform listeners */
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent treeEvent) {
	CardLayout cardLayout;
	DefaultMutableTreeNode selected = (DefaultMutableTreeNode)
	    tree.getLastSelectedPathComponent();

	// Nothing is selected after the selection is cleared; the previous pane stays shown.
	if (selected == null)
	  return;

	selectedPane = (Pane)(selected.getUserObject());

	cardLayout = (CardLayout)(rightPanel.getLayout());
	// The tag is the name the card's component was added under in rightPanel.
	cardLayout.show(rightPanel, selectedPane.getTag());

	selectedPane.selected();
	listeners.fireValueChanged(TreePanel.this);
      }
    });
  }


  /** get main panel as a component to add to parent
  @return JPanel main panel
  */
  public JPanel getPanel() {
    return mainPanel;
  }


  /** get help action of the selected pane or its nearest parent having one
  @return Action for help, null if none
  */
  public Action getHelpAction() {
    // Walks up through parents; the root's parent is null, which ends the loop.
    for (Pane pane = selectedPane; pane != null; pane = pane.parent) {
      Action action = pane.getHelpAction();
      if (action != null)
        return action;
    }

    return null;
  }


  /** get default button of the selected pane
  @return JButton for default button, null if none
  */
  public JButton getDefaultButton() {
    return selectedPane.getDefaultButton();
  }


  /** set the visible numer of rows in the tree, zero for one row per pane
  */
  public void setVisibleRowCount(int numRows) {
    // panes already holds the root, so this gives one row more than the pane count: root plus 4
    // children gives 6 rows.
    if (numRows == 0)
      numRows = panes.size() + 1;

    tree.setVisibleRowCount(numRows);
  }


  /** display root of tree or not
  @param isVisible true to show root
  */
  public void setRootVisible(boolean isVisible) {
    tree.setRootVisible(isVisible);
  }


  /** display the root handles to expand and collapse, or not
  @param isVisible true to show handles
  */
  public void setShowsRootHandles(boolean isVisible) {
    tree.setShowsRootHandles(isVisible);
  }


  /** node in the tree, showing its card on the right of the tree
  */
  public class Pane {
    private DefaultMutableTreeNode node;     /* node in tree holding this pane */
    private JComponent component;             /* component to show on screen */
    private TreeCard card;
    private Pane parent;


    /* create a new Pane and node in the tree
    @param parent parent pane, null for the root
    @param card card shown on the right when node selected
    */
    private Pane(Pane parent, TreeCard card) {
      this.parent = parent;
      this.card = card;

      /* add border round the card panel */
      component = card.getPanel();
      component.setBorder(BorderFactory.createRaisedBevelBorder());

      // Registered in panes before the node exists; the node holds this pane as its user object,
      // which the renderer and selection listener read back.
      panes.put(card.getTag(), this);
      node = new DefaultMutableTreeNode(this);
    }


    /**
     * The default tree renderer shows a node's user object through toString, so this is the label
     * seen in the tree.
     */
    public String toString() {
      return card.getName();
    }


    /* get tag name for pane
    */
    private String getTag() {
      return card.getTag();
    }


    /* get component stored under card
    */
    private JComponent getComponent() {
      return component;
    }


    /* get tool tip text
    */
    private String getToolTipText() {
      return card.getToolTipText();
    }


    /** get help action
    @return Action for help, null if none
    */
    private Action getHelpAction() {
      return card.getHelpAction();
    }


    /** get default button
    @return JButton for default button, null if none
    */
    private JButton getDefaultButton() {
      return card.getDefaultButton();
    }


    /* add a child node to a node in the tree and card for that node on the
       right. Returns node for further child additions
    */
    public Pane addPane(TreeCard childCard) {
      Pane pane = new Pane(this, childCard);
      // The child node goes under this pane's node, and its card joins the card layout under its
      // tag so selection can show it.
      node.add(pane.node);

      /* add right side component and update tree */
      rightPanel.add(pane.getComponent(), childCard.getTag());
      // Tells the model the whole tree changed, so the new node is displayed.
      treeModel.nodeStructureChanged(root);
      // Status changes from the card now recolour its node.
      childCard.addStatusListener(statusListener);
      return pane;
    }


    /* select a node
    */
    public void setSelected() {
      TreePath path = new TreePath(node.getPath());
      // Selecting the path fires the selection listener, which shows the card.
      tree.setSelectionPath(path);
    }


    /* call selected in the selected card
    */
    private void selected() {
      card.selected();
    }
  }


  /* select a card under the tag name given
  @param tag tag used to select card
  */
  public void setSelected(String tag) {
    Pane pane = panes.get(tag);
    // An unknown tag is ignored.
    if (pane != null)
      pane.setSelected();
  }


  /* select a row in the display
  @param row number of row to select
  */
  public void setSelected(int row) {
    tree.setSelectionRow(row);
  }


  /* get the tag name of the pane currently selected
  @return tag of the pane selected
  */
  public String getSelectedTag() {
    return selectedPane.getTag();
  }


  /** get minimum selected row in the display
  @return row number selected (first of many)
  */
  public int getSelectedRow() {
    // Returns -1 when nothing is selected.
    return tree.getMinSelectionRow();
  }


  /* renderer to set tool tips for tree itself to tool tip of item in cell
   */
  private class Renderer implements TreeCellRenderer {
    private TreeCellRenderer renderer;

    Renderer(TreeCellRenderer baseRenderer) {
      renderer = baseRenderer;
    }


    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean isSelected, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
      // The base renderer must return a JComponent for the tool tip to be set.
      JComponent component = (JComponent)renderer.getTreeCellRendererComponent(
          tree, value, isSelected, expanded, leaf, row, hasFocus);
      Pane pane = (Pane)((DefaultMutableTreeNode)value).getUserObject();
      component.setToolTipText(pane.getToolTipText());

      /* set colour for card with error, unapplied changes or neither */
      if (component instanceof DefaultTreeCellRenderer) {
        ((DefaultTreeCellRenderer)component).setBackgroundNonSelectionColor(
            pane.card.hasError() ? Gui.COLOUR_BACKGROUND_ERROR
            : pane.card.hasUnappliedChanges() ? Gui.COLOUR_BACKGROUND_UNAPPLIED
            : Gui.COLOUR_BACKGROUND_NORMAL);
      }

      return component;
    }
  }


  /** printout all panes with their size information, plus the largest */
  public void printSizes() {
    String mostWidth = "";
    String mostHeight = "";
    int maxWidth = 0;
    int maxHeight = 0;
    String maxPrefWidth = "";
    String maxPrefHeight = "";
    int maxPrefWidthValue = 0;
    int maxPrefHeightValue = 0;
    int width;
    int height;
    int prefWidth;
    int prefHeight;
    Pane pane;

    System.out.println();
    System.out.println("TreePanel.rightPanel width " + rightPanel.getWidth()
	+ " height " + rightPanel.getHeight() + ":");

    // HashMap order is unspecified; with equal sizes the first pane met keeps the maximum, since
    // the tests are strict.
    for (String tag : panes.keySet()) {
      pane = panes.get(tag);
      JComponent component = pane.getComponent();
      width = (int)component.getMinimumSize().getWidth();
      height = (int)component.getMinimumSize().getHeight();
      prefWidth = (int)component.getPreferredSize().getWidth();
      prefHeight = (int)component.getPreferredSize().getHeight();
      System.out.println(pane.toString() + " " + width + " " + height + ", "
          + prefWidth + " " + prefHeight);

      if (width > maxWidth) {
        maxWidth = width;
        mostWidth = pane.toString();
      }
      if (height > maxHeight) {
        maxHeight = height;
        mostHeight = pane.toString();
      }
      if (prefWidth > maxPrefWidthValue) {
        maxPrefWidthValue = prefWidth;
        maxPrefWidth = pane.toString();
      }
      if (prefHeight > maxPrefHeightValue) {
        maxPrefHeightValue = prefHeight;
        maxPrefHeight = pane.toString();
      }
    }

    System.out.println("Widest min: " + mostWidth + " " + maxWidth);
    System.out.println("Tallest min: " + mostHeight + " " + maxHeight);
    System.out.println("Widest pref: " + maxPrefWidth + " " + maxPrefWidthValue);
    System.out.println("Tallest pref: " + maxPrefHeight + " " + maxPrefHeightValue);
  }


  /** add a pane as a child to the root
  @param card card to add under the root of the tree
  */
  public Pane addPane(TreeCard card) {
    return rootPane.addPane(card);
  }


  /** expand all values in the tree */
  public void expandAll() {
    // getRowCount is read on every pass, so rows revealed by expanding a node are themselves
    // expanded later in the same loop.
    for (int row = 0; row < tree.getRowCount(); row++)
      tree.expandRow(row);
  }


  /** add a value listener to the tree panel as a whole */
  public void addValueListener(ValueListener listener) {
    listeners.addListener(listener);
  }


  /** remove a value listener from the tree panel as a whole */
  public void removeValueListener(ValueListener listener) {
    listeners.removeListener(listener);
  }

}
