package net.bridario.core.v2.ui;

import android.support.v4.app.FragmentActivity;

import net.bridario.core.v2.model.Categoria;

import unnamed.Tree;

/**
 * The phone's main screen: the category menu. (Being written: issue 4.)
 */
public class MainActivity extends FragmentActivity {

    public void checkApiKey() {
    }

    public boolean getUserLogged() {
        return false;
    }

    public void replaceCategoriesM4ChildrenOfNode(Tree.TreeNode<Categoria> node) {
    }

    public void replaceCategoriesM8ChildrenOfNode(Tree.TreeNode<Categoria> node) {
    }
}
