package com.google.gson.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T>
{

    final Class<? super T> rawType;

    final Type type;

    final int hash;

    protected TypeToken()
    {
        this.type = captureSuperclass(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        // The hash is computed once; type is final, so hashCode stays stable across calls.
        this.hash = this.type.hashCode();
    }

    TypeToken(Type type)
    {
        // Null is rejected before canonicalizing, so every token holds a canonical non-null type
        // and equals can compare canonical forms.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static TypeToken<?> of(Type type)
    {
        return new TypeToken<Object>(type);
    }

    // Reads the type argument of the anonymous subclass that created this token.
    static Type captureSuperclass(Class<?> subclass)
    {
        Type superclass = subclass.getGenericSuperclass();
        // A raw subclass with no type argument has a plain Class as its generic superclass; reject
        // it here before the ParameterizedType cast.
        if (superclass instanceof Class)
        {
            throw new RuntimeException("Missing type parameter.");
        }
        // Only the first type argument is read, so a subclass must extend TypeToken directly with
        // exactly one concrete argument.
        return $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }

    public static <T> TypeToken<T> fromClass(Class<T> type)
    {
        return new TypeToken<T>(type);
    }

    public final Class<? super T> getRawType()
    {
        return this.rawType;
    }

    public final Type getType()
    {
        return this.type;
    }

    @Override
    public final boolean equals(Object o)
    {
        return (o instanceof TypeToken) && $Gson$Types.equals(this.type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode()
    {
        return this.hash;
    }

    @Override
    public final String toString()
    {
        return $Gson$Types.typeToString(this.type);
    }
}
