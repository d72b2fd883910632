/*
 * Tree node whose children are keyed by Integer id, so a sequence of ids traces a path from the
 * root. addChild builds or reuses that path one step at a time, next walks forward and parent
 * walks back.
 */
package com.zalvono.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A B-Tree Node.
 *
 * @param <T> A type for storing data. Data can be any type.
 */
public class BTreeNode<T> {
  private final BTreeNode<T> parent;

  private Integer dataId;

  private Map<Integer, BTreeNode<T>> children;

  private T data;

  /**
   * Marks a node where some added sequence ended; interior nodes may carry it too.
   */
  private boolean endOfSequence;

  public BTreeNode(Integer dataId, boolean endOfSequence, BTreeNode<T> parent) {
    this.dataId = dataId;
    this.endOfSequence = endOfSequence;
    this.parent = parent;
  }

  public BTreeNode<T> addChild(Integer dataId, boolean endOfSequence, T data) {
    BTreeNode<T> newNode = new BTreeNode<>(dataId, endOfSequence, this);
    newNode.data = data;
    // The child map is created on the first add, so a node with no children answers null from
    // next.
    if (this.children == null) {
      this.children = new HashMap<>();
      this.children.put(dataId, newNode);
    } else if (this.children.containsKey(dataId)) {
      newNode = this.children.get(dataId);
      newNode.endOfSequence |= endOfSequence;
    } else {
      this.children.put(dataId, newNode);
    }

    return newNode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BTreeNode<?> that = (BTreeNode<?>) o;
    // Only dataId counts, so nodes with the same id under different parents are equal and hash
    // alike.
    return Objects.equals(dataId, that.dataId);
  }

  public T getData() {
    return data;
  }

  @Override
  public int hashCode() {
    return dataId == null ? 0 : dataId;
  }

  public boolean isEndOfSequence() {
    return endOfSequence;
  }

  public void setEndOfSequence(boolean endOfSequence) {
    this.endOfSequence = endOfSequence;
  }

  public BTreeNode<T> next(Integer dataId) {
    if (children == null) {
      return null;
    }

    return children.get(dataId);
  }

  public BTreeNode<T> parent() {
    return parent;
  }

  @Override
  public String toString() {
    return "BTreeNode{" +
        "endOfSequence=" + endOfSequence +
        ", dataId=" + dataId +
        '}';
  }
}
