package net.bridario.core.v2.shop.magento.model;

/**
 * One type of a product attribute (Atributo holds a list of them).
 */
public class TipoAtributo {
}
