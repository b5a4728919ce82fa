package app.transform;

import B0.v_2;

import I0.C_2;

import U0.k_2;

import android.content.res.Resources;

import z0.h_2;

/**
 * Applies the Resources given at construction to each value; it holds no other state.
 */
public class ResourceValueTransformer implements ValueTransformer {

    private final Resources resources;

    public ResourceValueTransformer(Resources resources) {
        this.resources = k_2.d(resources);
    }

    @Override
    public v_2 transform(v_2 obj, h_2 configContext) {
        return C_2.f(resources, obj);
    }
}
