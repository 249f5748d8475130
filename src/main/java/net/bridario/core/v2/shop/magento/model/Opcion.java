/*
 * Bean pairing a label with a list of TipoOpcion; the setter keeps the caller's list itself, and
 * toString prints the label plus each item's option_id and title through TipoOpcion.toString.
 */
package net.bridario.core.v2.shop.magento.model;

import java.util.ArrayList;

public class Opcion {
	private ArrayList<TipoOpcion> listTipoOpciones;
	private String label;

	public String getLabel() {
		return label;
	}

	public ArrayList<TipoOpcion> getListTipoOpciones() {
		return listTipoOpciones;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setListTipoOpciones(ArrayList<TipoOpcion> listTipoOpciones) {
		this.listTipoOpciones = listTipoOpciones;
	}

	@Override
	public String toString() {
		return "Opcion [label=" + label + ", listTipoOpciones="
				+ listTipoOpciones + "]";
	}
}
