package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of data items; each node knows its parent and its children in the order they were added.
 */
public class Tree<T> {

    private final TreeNode<T> root;

    public Tree(T rootData) {
        root = new TreeNode<T>(rootData);
    }

    public TreeNode<T> getRoot() {
        return root;
    }

    public static class TreeNode<T> {

        private final T data;
        private TreeNode<T> parent;
        private final List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

        public TreeNode(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public TreeNode<T> getParent() {
            return parent;
        }

        public List<TreeNode<T>> getChildren() {
            return children;
        }

        public void addChild(TreeNode<T> child) {
            child.parent = this;
            children.add(child);
        }
    }
}
