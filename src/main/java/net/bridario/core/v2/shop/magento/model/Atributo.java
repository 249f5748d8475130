/*
 * Holds a named attribute and its list of TipoAtributo entries as a plain bean;
 * setListTipoAtributo stores the given list itself, so the caller and the getter share one list.
 */
package net.bridario.core.v2.shop.magento.model;

import java.util.ArrayList;

public class Atributo {
	private ArrayList<TipoAtributo> listTipoAtributo;

	private String nombre;
	
	public ArrayList<TipoAtributo> getListTipoAtributo() {
		return listTipoAtributo;
	}
	
	public String getNombre() {
		return nombre;
	}
	
	public void setListTipoAtributo(ArrayList<TipoAtributo> atributos) {
		this.listTipoAtributo = atributos;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
