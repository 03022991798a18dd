/*
 * Decides whether a brand list is worth filtering: true only when it holds at least three brands
 * and more than two of them are filterable.
 */
package com.solbetor.finder.util;

import com.solbetor.finder.entities.unsorted.Brand;

import java.util.List;

public final class BrandFilterUtils
{
	public static boolean hasEnoughFilterableBrands(List<Brand> brands)
	{
		boolean result = false;
		if (!CollectionUtils.isEmpty(brands) && brands.size() >= 3)
		{
			int filterableBrandCount = 0;
			for (Brand brand : brands)
			{
				if (brand.isFilterable())
				{
					++filterableBrandCount;
				}
			}

			// E.g. five brands with two filterable gives false.
			if (filterableBrandCount > 2)
			{
				result = true;
			}
		}

		return result;
	}
}
