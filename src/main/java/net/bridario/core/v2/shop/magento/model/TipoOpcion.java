/*
 * Bean holding one option's option_id and title as strings, both null until set; toString prints
 * them in the bracketed form that Opcion.toString embeds for each listed option.
 */
package net.bridario.core.v2.shop.magento.model;

public class TipoOpcion {
	private String option_id;

	private String title;
	
	public String getOption_id() {
		return option_id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setOption_id(String option_id) {
		this.option_id = option_id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "TipoOpcion [option_id=" + option_id + ", title=" + title + "]";
	}
}
