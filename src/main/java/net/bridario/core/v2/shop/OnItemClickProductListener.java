package net.bridario.core.v2.shop;

import android.view.View;

/**
 * Click callbacks for the product list. Both methods receive the clicked view and the
 * ProductoComprado behind that list item.
 */
public interface OnItemClickProductListener {
	/**
	 * Callback que es invocado cuando se hace click en un elemento de la lista
	 * de Productos.
	 * 
	 * @param view
	 *            Vista que invoco el metodo
	 * @param producto
	 *            Producto relacionado al elemento del listado del click
	 */
	abstract void onItemClick(View view, ProductoComprado producto);

	/**
	 * Callback que es invocado cuando se hace click en un elemento de la lista
	 * de Productos.
	 * 
	 * @param view
	 *            Vista que invoco el metodo
	 * @param producto
	 *            Producto relacionado al elemento del listado del click
	 */
	abstract void onItemClickForResult(View view, ProductoComprado producto);
}
