/*
 * Visitor for link info objects, with one abstract callback each for internal, external and remote
 * links.
 */
package com.briribex.kmpdfkit.annotation.link;

/**
 * 链接访问类，按链接对象的类型分别执行不同的访问方法
 */
public abstract class LinkInfoVisitor {

    public abstract void visitInternal(LinkInfoInternal linkInfo);

    public abstract void visitExternal(LinkInfoExternal linkInfo);

    public abstract void visitRemote(LinkInfoRemote linkInfo);
}
