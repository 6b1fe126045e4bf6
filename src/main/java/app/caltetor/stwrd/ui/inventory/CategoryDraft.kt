package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.SaleCategoryDto

/** Sheet fields for a sale category: blank for a new one, or copied from an existing one. */
internal class CategoryDraft(val id: String, val name: String, val youthDiscountable: Boolean) {
    /**
     * blank() starts with the discount off; from() copies id, name and youth_discountable
     * unchanged.
     */
    companion object {
        fun blank() = CategoryDraft(id = "", name = "", youthDiscountable = false)
        fun from(c: SaleCategoryDto) = CategoryDraft(c.id, c.name, c.youth_discountable)
    }
}
