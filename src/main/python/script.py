"""Embeddings for the face screens, computed from the JPEG's pixels.

No face model can be had here, so an embedding is the plainest one that works: the picture in grey,
shrunk to SIZE x SIZE, less its mean and scaled to length 1. Two pictures are compared by the
cosine of their embeddings.
"""
import ast
import io

import numpy as np
from PIL import Image

SIZE = 16


def _embed(image_bytes):
    grey = Image.open(io.BytesIO(bytes(image_bytes))).convert("L").resize((SIZE, SIZE), Image.BILINEAR)
    vector = np.asarray(grey, dtype=np.float64).ravel()
    vector -= vector.mean()
    norm = np.linalg.norm(vector)
    return vector / norm if norm > 0 else vector


def create_embedding(image_bytes):
    """The embedding of a JPEG, as a list of floats; its str() is what the host app keeps."""
    return [round(float(x), 6) for x in _embed(image_bytes)]


def create_embedding_and_match_faces(image_bytes, face_embedding, threshold):
    """[match, similarity]: the cosine of the JPEG's embedding and the kept one (a str() of
    create_embedding's list), and whether it reaches the threshold."""
    kept = np.asarray(ast.literal_eval(face_embedding), dtype=np.float64)
    similarity = float(np.dot(_embed(image_bytes), kept))
    return [similarity >= float(threshold), similarity]
