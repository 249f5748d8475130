/*
 * Pairs a display label with a list of TipoOpcion entries. toString prints both, using the list's
 * own toString.
 */
package net.bridario.core.v2.shop;

import java.util.ArrayList;

public class Opcion {
	
	private String label;
	
	private ArrayList<TipoOpcion> listTipoOpciones;

	public String getLabel() {
		return label;
	}

	public ArrayList<TipoOpcion> getListTipoOpciones() {
		return listTipoOpciones;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Keeps the given list reference as it is.
	 */
	public void setListTipoOpciones(ArrayList<TipoOpcion> listTipoOpciones) {
		this.listTipoOpciones = listTipoOpciones;
	}

	@Override
	public String toString() {
		return "Opcion [label=" + label + ", listTipoOpciones="
				+ listTipoOpciones + "]";
	}

}
