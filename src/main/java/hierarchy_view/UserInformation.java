package hierarchy_view;

import dev.bandb.graphview.graph.Node;

import pelrevia.ColumnWiseResultHashMap;

/**
 * One employee of the hierarchy tree: name, own and parent EmpID, the employee's row of the
 * hierarchy result, and the graph node that shows it.
 */
public class UserInformation {
    String name;
    int userID;
    int parentID;
    ColumnWiseResultHashMap details;
    Node node;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public ColumnWiseResultHashMap getDetails() {
        return details;
    }

    public void setDetails(ColumnWiseResultHashMap details) {
        this.details = details;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
